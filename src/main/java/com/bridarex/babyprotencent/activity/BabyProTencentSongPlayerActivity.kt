/*
 * Shows and controls the lullaby or FM playback of a remote baby device, which it drives entirely
 * through comma-separated text commands sent with sendCmd. onPostInit reads the device permission
 * settings and launch extras, then installs the MusicPlayerView callbacks in initPlayer. onResume
 * registers commandCallback and starts polling GET_MP3_PLAYINFO; each JSON reply is merged into
 * BabyProTencentApp.data and posted as message 99 to mainHandler, which redraws title, volume,
 * mode, progress, timer and playlist from that shared data. When curAlbum is "Music" the playlist
 * is the app's lullaby list; for any other album it is fetched once over HTTP into fmList and
 * musicNames. onPause stops polling, drops pending messages and unregisters the callback.
 */
package com.bridarex.babyprotencent.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.bean.FMListBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.SpinAnimation
import com.bridarex.device.widget.MusicPlayerView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer

import com.lxj.xpopup.interfaces.SimpleCallback


import okhttp3.Call

import java.io.IOException
import java.util.ArrayList
import java.util.Formatter
import java.util.Locale
import java.util.Random

import app.config.ServerConfig
import androidx.core.content.ContextCompat

/**
 * Handles back-arrow clicks through TitleLayout and overrides onClick for the control buttons that
 * onLayoutInit wires to this activity.
 */
class BabyProTencentSongPlayerActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener {

    companion object

    private var titleView: TextView? = null
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null
    private var seekBar: SeekBar? = null
    private var volumeView: TextView? = null
    private var loopPlayView: TextView? = null
    private var timerStopView: TextView? = null
    private var soothingMusicView: TextView? = null

    private var mPlayView: MusicPlayerView? = null

    private var iotCamera: IOTCamera? = null

    /**
     * Mirrors data.YSGN == "1" from the latest reply; while true, every control in onClick and the
     * playlist popup only shows a toast.
     */
    private var sleeping = false

    /**
     * Becomes true after a successful FM list fetch so refreshData does not refetch on every poll;
     * message 99 resets it when the album changes.
     */
    private var fmDataLoaded = false

    //定时剩余时长
    private var timerSeconds: Long = 0

    //是否开启定时
    private var timerEnabled = false

    //页面传入的权限状态与设备设置中的音乐权限
    private var permissionStatus = 0
    /**
     * Set to 0 when the settings are empty or their music field is 0, otherwise 1. Volume, loop
     * mode and playlist are blocked only when both this and permissionStatus are nonzero.
     */
    private var musicPermission = 0

    private var countDownTimer: CountDownTimer? = null
    private var timerReceiver: TimerReceiver? = null
    /**
     * Guards against registering TimerReceiver twice and unregistering it when it was never
     * registered.
     */
    private var receiverRegistered: Boolean = false

    /**
     * FM voice names in the same order as fmList, so an index into one matches the other; used as
     * the playlist for any album other than "Music".
     */
    private val musicNames: MutableList<String?> = ArrayList()

    private var curAlbum: String? =null
    private var curPlayId: String? = null
    private var fmMode: String? = null
    /**
     * Album last pushed to the player view by refreshMusicSource; when it equals curAlbum the list
     * is not rebuilt.
     */
    private var lastAlbum:String?=null

    private var fmBackground: SpinAnimation? = null
    private var volumePopup: BasePopupView? = null
    private var musicListPopup: BasePopupView? = null

    /**
     * True when the device reports SPEAKER "1"; playback is then shown as stopped and mode or list
     * selection only shows a tip.
     */
    private var speaker: Boolean = false

    /**
     * Device play mode string: "0" list loop, "1" random, "2" single loop, as listed in onClick.
     */
    private var playMode: String? = null
    private var soothingMusicName: String? = null
    /**
     * Compared with soothingMusicName to decide whether the soothing-music button reads as already
     * set.
     */
    private var currentMusicName: String? = null

    /**
     * FM entries in reversed server order, searched by voiceName in playSelectedMusic to obtain
     * fmId and voiceId.
     */
    private var fmList: List<FMListBean.FMListDetailBean?>? = ArrayList()

    /**
     * Starts true and is cleared by startCountDown, so the 1 s polls do not rebuild the countdown
     * each time. The timed-shutdown screen's "notifyRestartTimer" result re-arms it.
     */
    private var restartTimerPending = true

    /**
     * Last known volume level, used as the starting value of the volume popup.
     */
    private var volume = 0

    /**
     * Dereferences titleView and mPlayView with !!, so the views must already be bound by
     * onLayoutInit. Settings are parsed before anything reads musicPermission.
     */
    override fun onPostInit() {
        super.onPostInit()
        val app = BabyProTencentApp.Companion
        iotCamera = app.camera

        // No camera or no settings yields an empty string, which parseSettings turns into
        // musicPermission 0.
        val settings = iotCamera?.getSettings() ?: ""
        parseSettings(settings)


        val mBundle = intent.extras
        if (mBundle != null) {
            permissionStatus = mBundle.getInt("permissionStatus")
            val musicName = mBundle.getString("musicName")
            val setOrder = mBundle.getString("setOrder")
            titleView!!.text = musicName
            // The launch extra "setOrder" is forwarded to the device unchanged as the first
            // command.
            sendCmd(setOrder)
        }

        // Read from cached device data before any poll reply arrives, so the first render reflects
        // the last known speaker state.
        speaker = "1" == app.data?.SPEAKER

        if (speaker) {
            mPlayView!!.setSPEAKER(true)
            mPlayView!!.setPlaying(false)
            fmBackground?.setRunning(false)
        } else {
            mPlayView!!.setSPEAKER(false)
        }
        // initPlayer returns early when BabyProTencentApp.data is null, leaving the player
        // callbacks uninstalled.
        initPlayer()
        registerTimerReceiver()
    }

    /**
     * Binds all views; the seek bar is made non-interactive because it only displays device
     * progress and no seek command exists.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()

        val tlLinkGuide = findViewById<TitleLayout>(R.id.tl_link_guide)
        mPlayView = findViewById(R.id.music_player)
        titleView = findViewById(R.id.tv_music_title)
        startTimeView = findViewById(R.id.tv_music_start_time)
        endTimeView = findViewById(R.id.tv_music_end_time)
        seekBar = findViewById(R.id.seekBar)
        volumeView = findViewById(R.id.tv_volume)
        loopPlayView = findViewById(R.id.tv_loop_play)
        timerStopView = findViewById(R.id.tv_timer_stop)
        soothingMusicView = findViewById(R.id.tv_soothing_music)
        val musicListView = findViewById<TextView>(R.id.tv_music_list)

        tlLinkGuide.setOnLeftViewClickListener(this)
        seekBar?.isClickable = false
        seekBar?.isEnabled = false
        seekBar?.isFocusable = false
        seekBar?.isSelected = false
        volumeView?.setOnClickListener(this)
        loopPlayView?.setOnClickListener(this)
        timerStopView?.setOnClickListener(this)
        soothingMusicView?.setOnClickListener(this)
        musicListView.setOnClickListener(this)

        fmBackground = AudioPlayer.createSpinAnimation(findViewById<AppCompatImageView>(R.id.iv_fm_bg))
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_song_player
    }

    override fun isImmersiveEnabled(): Boolean = false

    //返回
    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)

    }

    //接收的各种命令
    private val commandCallback = object : TencentIOT.OnCommandCallback {

        override fun onInfoSEI(p0: String?) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                mainHandler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, message: ByteArray?, p2: Int) {
        }

        override fun avDataRecvHandle(id: String?, p1: ByteArray?, p2: Int) {
        }

    }

    /**
     * Registers the callback before sending CHECK_ONLINE so the reply is received, then starts the
     * per-second progress poll.
     */
    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        TencentIOT.getInstance().registerCallback(commandCallback)

        sendCmd("CHECK_ONLINE")

        startPlayInfoTimer()
    }

    /**
     * Stopping the poll, removing queued 99 messages and unregistering together ensure no UI
     * redraw runs while paused.
     */
    override fun onPause() {
        super.onPause()

        stopPlayInfoTimer()
        mainHandler.removeCallbacksAndMessages(null)
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * Request code 1 is the timed-shutdown screen opened from onClick. Its result decides whether
     * the next timer reply may restart the countdown, and a missing extra counts as false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (Activity.RESULT_OK == resultCode) {
            if (1 == requestCode) {
                restartTimerPending = data.getBooleanExtra("notifyRestartTimer", false)
            }
        }
    }

    /**
     * Every branch first checks sleeping; the volume, loop and list branches also require at least
     * one of permissionStatus or musicPermission to be 0.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_volume -> {  //音量控制
                if (!sleeping) {
                    // Example: permissionStatus 1 and musicPermission 1 shows the authorization
                    // toast; if either is 0 the popup opens.
                    if (permissionStatus != 0 && musicPermission != 0) {
                        ToastUtil.showDefault(
                            mActivity, mActivity.resources.getString(R.string.account_authorization)
                        )
                    } else {
                        showVolumePopup(true)
                        // Removing the pending dismiss before posting a new one restarts the 3000
                        // ms auto-close window on each tap.
                        volumeHandler.removeMessages(0)
                        volumeHandler.sendEmptyMessageDelayed(0, 3000)
                    }
                } else {
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.baby_sleeping)
                    )
                }

            }
            R.id.tv_loop_play -> {
                //音乐播放模式 0=列表顺序循环 1=列表随机循环 2=单曲循环
                if (!sleeping) {
                    if (speaker) {
                        val activity = mActivity
                        ToastUtil.showDefault(
                            activity,
                            activity.resources.getString(R.string.baby_voice_music_tips)
                        )
                    } else {
                        if (permissionStatus != 0 && musicPermission != 0) {
                            val activity = mActivity
                            ToastUtil.showDefault(
                                activity,
                                activity.resources.getString(R.string.account_authorization)
                            )
                        } else {
                            // Marks the change as user-initiated so setPlayMode shows its toast;
                            // polled updates call setPlayMode without the tag and stay silent.
                            loopPlayView?.setTag("isSetPlayMode")
                            // Cycles "0"→"1"→"2"→"0"; a null or unknown mode falls back to "0".
                            // The local label changes before the device confirms.
                            when (playMode) {
                                "0" -> {
                                    setPlayMode("1")
                                    sendPlayMode(1)
                                }
                                "1" -> {
                                    setPlayMode("2")
                                    sendPlayMode(2)
                                }
                                "2" -> {
                                    setPlayMode("0")
                                    sendPlayMode(0)
                                }
                                else -> {
                                    setPlayMode("0")
                                    sendPlayMode(0)
                                }
                            }
                        }
                    }
                } else {
                    ToastUtil.showDefault(
                        mActivity,
                        mActivity.resources.getString(R.string.baby_sleeping)
                    )
                }
            }
            R.id.tv_timer_stop -> {
                //定时设置
                if (!sleeping) {
                    // Request code 1 matches the check in onActivityResult.
                    ActivityNavigator.startActivityForResult(
                        this, BabyProTencentSongTimedShutdownActivity::class.java, null, 1
                    )
                } else {
                    ToastUtil.showTop(
                        mActivity, mActivity.resources.getString(R.string.baby_sleeping)
                    )
                }

            }
            R.id.tv_soothing_music -> {
                //安抚音乐设定
                if (!sleeping) {
                    // When the current track is already the soothing track, only the button's
                    // current text is shown.
                    if (soothingMusicName == currentMusicName) {
                        ToastUtil.showDefault(mActivity, soothingMusicView!!.getText().toString())
                    } else {
                        if (!TextUtils.isEmpty(titleView!!.getText().toString())) {
                            // Sends the current title as the crying-soothe track and updates the
                            // label at once; the next reply's CRY_APPEASE value replaces it either
                            // way.
                            sendCmd("BABY_CRY_APPEASE,1," + titleView!!.getText())
                            ToastUtil.showDefault(
                                mActivity,
                                getResources().getString(R.string.baby_set_successful)
                            )
                            soothingMusicView!!.setText(getResources().getString(R.string.fm_soothing_music_have_set))
                        }
                    }
                } else {
                    ToastUtil.showTop(
                        mActivity, mActivity.resources.getString(R.string.baby_sleeping)
                    )
                }

            }
            R.id.tv_music_list -> {
                //播放列表
                if (!sleeping) {
                    if (permissionStatus != 0 && musicPermission != 0) {
                        ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.account_authorization))
                    } else {
                        openMusicList()
                    }
                } else {
                    ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.baby_sleeping))
                }
            }
        }
    }

    /**
     * Called on every message 99 and on taps. The tag is cleared after each call, so at most one
     * toast follows a tap, and polled updates show none.
     */
    private fun setPlayMode(playMode: String?) {
        this.playMode = playMode
        val prompt: String
        when (playMode) {
            "0" -> {
                setPlayIcon(loopPlayView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle)
                prompt = getString(R.string.fm_play_circle_mode)
            }
            "1" -> {
                setPlayIcon(loopPlayView, R.string.fm_play_random, R.drawable.iv_fm_play_random)
                prompt = getString(R.string.fm_play_random_mode)
            }
            "2" -> {
                setPlayIcon(loopPlayView, R.string.fm_play_single, R.drawable.iv_fm_play_single)
                prompt = getString(R.string.fm_play_single_mode)
            }
            else -> {
                setPlayIcon(loopPlayView, R.string.fm_play_circle, R.drawable.iv_fm_play_circle)
                prompt = getString(R.string.fm_play_circle_mode)
            }
        }
        if (loopPlayView?.getTag() == "isSetPlayMode") {
            ToastUtil.showDefault(this, prompt)
        }
        loopPlayView?.setTag(null)
    }

    /**
     * Follows the mode command with CHECK_ONLINE so the device's confirmed state comes back
     * through message 99.
     */
    private fun sendPlayMode(mode: Int) {
        if (isOnline()) {
            sendCmd("SET_FM_MODE," + mode)
            sendCmd("CHECK_ONLINE")
        } else {
            ToastUtil.showDefault(mActivity, resources.getString(R.string.baby_offline))
        }
    }

    /**
     * Picks the playlist source by album: the app's lullaby list for "Music", otherwise the
     * fetched FM names.
     */
    private fun openMusicList() {
        if ("Music" == curAlbum) {
            showMusicList(BabyProTencentApp.getLullabyList())
        } else {
            showMusicList(musicNames)
        }
    }

    /**
     * Bounds are set from the drawable's minimum size because setCompoundDrawables draws only with
     * bounds already set; the icon goes above the text.
     */
    private fun setPlayIcon(textView: TextView?, textId: Int, iconRes: Int) {
        val drawable = ContextCompat.getDrawable(mActivity, iconRes)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        textView?.setCompoundDrawables(null, drawable, null, null)
        textView?.setText(textId)
    }

    /**
     * Copies album, play id and mode from the shared data before installing callbacks, because the
     * pause and FM play commands embed curAlbum and curPlayId.
     */
    private fun initPlayer() {
        val data = BabyProTencentApp.data
        if (data == null) return

        curAlbum = data.CUR_ALBUM
        curPlayId = data.CUR_PLAYID
        fmMode = data.FM_MODE

        mPlayView!!.setMusicPlayerCallBack(object : MusicPlayerView.MusicPlayerCallBack {
            override fun onVolumeChanged(value: Int) {
                // Sent without an online check, unlike pause, play and mode.
                val cmd = "SET_LULLABY_PLAY,set_volume,$value"
                sendCmd(cmd)
            }

            // Lullabies are paused by name; FM tracks by album and play id. The follow-up queries
            // bring the new state back through message 99.
            override fun onPauseRequested(musicName: String) {
                if (isOnline()) {
                    val cmd = if ("Music" == curAlbum) {
                        "SET_LULLABY_PLAY,pause,$musicName"
                    } else {
                        "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
                    }
                    sendCmd(cmd)
                    sendCmd("CHECK_ONLINE")
                    sendCmd("GET_LULLABY_LIST")
                } else {
                    ToastUtil.showDefault(mActivity, getResources().getString(R.string.baby_offline))
                }
            }

            // Re-reads album, id and mode from shared data because the fields may lag the device.
            // direction 0 means previous, 1 play, 2 next.
            override fun onPlayRequested(selectedMusic: String, direction: Int) {
                val ss = BabyProTencentApp.Companion
                val ad = ss.data ?: return

                curAlbum = ad.CUR_ALBUM
                curPlayId = ad.CUR_PLAYID
                fmMode = ad.FM_MODE

                if (!isOnline()) {
                    ToastUtil.showDefault(mActivity, getResources().getString(R.string.baby_offline))
                    return
                }
                if ("Music" == curAlbum) {
                    // 随机模式下切换上一首/下一首时随机选曲
                    val randomIndex = if ("1" == fmMode && (0 == direction || 2 == direction) && !(ss.getLullabyList()).isEmpty()) {
                        Random().nextInt((ss.getLullabyList()).size)
                    } else {
                        -1
                    }
                    val targetTrack = if (randomIndex >= 0) {
                        (ss.getLullabyList())[randomIndex]
                    } else {
                        selectedMusic
                    }
                    sendCmd("SET_LULLABY_PLAY,play,$targetTrack")
                } else {
                    // For FM albums a direction outside 0..2 sends no play command, though the
                    // status queries below are still sent.
                    when (direction) {
                        0 -> sendCmd("SET_FM_PLAY,$curAlbum,$curPlayId,last")
                        1 -> sendCmd("SET_FM_PLAY,$curAlbum,$curPlayId,play")
                        2 -> sendCmd("SET_FM_PLAY,$curAlbum,$curPlayId,next")
                    }
                }
                sendCmd("CHECK_ONLINE")
                sendCmd("GET_LULLABY_LIST")
            }

            override fun onTitleChanged(song: String) {
            }

            override fun onModeChanged(mode: Int) {
                if (isOnline()) {
                    val cmd = "SET_FM_MODE,$mode"
                    sendCmd(cmd)
                    sendCmd("CHECK_ONLINE")
                } else {
                    ToastUtil.showDefault(mActivity, getResources().getString(R.string.baby_offline))
                }
            }
        })
        refreshData()
    }

    /**
     * Called after every message 99. Lullabies refresh the view directly; other albums fetch their
     * FM list once, and only when the camera has a device id.
     */
    fun refreshData() {
        if ("Music" == curAlbum) {
            refreshMusicSource()
        } else {
            if (!fmDataLoaded) {
                if (!TextUtils.isEmpty(iotCamera!!.getDeviceId())) {
                    fetchFmList(iotCamera!!.getDeviceId(), curAlbum)
                }
            }
        }
    }


    /**
     * Returns quietly for a null album. The device id and album go through
     * DeviceRequestParams.signFmPage and are posted as a form map; failures are ignored.
     */
    private fun fetchFmList(productId: String, album: String?) {
        if (album == null) return
        val url = ServerConfig.getServerPath("app/baby/fm/v20201030/getFmVoiceInfos", 260)

        OkHttp3Utils.getInstance().post(url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signFmPage(productId, "100", "0", album!!)),
            object : JsonCallback<FMListBean?>() {

                override fun onError(call: Call, e: IOException) {
                }

                // A null body shows a fetch-failure toast. is_success 1 loads the list, 500713
                // routes to login, and any other code is shown as an error.
                override fun onSuccess(t: FMListBean?) {
                    if (t == null) {
                        ToastUtil.showCenter(mActivity, mActivity.resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    if (500713 == t.getIs_success()) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == t.getIs_success()) {
                        this@BabyProTencentSongPlayerActivity.fmDataLoaded = true
                        this@BabyProTencentSongPlayerActivity.fmList = t.data
                        // Reversing before names are collected keeps musicNames and fmList
                        // index-aligned. A null entry adds a null name.
                        this@BabyProTencentSongPlayerActivity.fmList = fmList?.reversed()
                        this@BabyProTencentSongPlayerActivity.musicNames.clear()
                        this@BabyProTencentSongPlayerActivity.fmList?.forEach {
                            this@BabyProTencentSongPlayerActivity.musicNames.add(it?.voiceName)
                        }
                        // Only rebuilds the player list if lastAlbum differs from curAlbum.
                        this@BabyProTencentSongPlayerActivity.refreshMusicSource()
                    } else {
                        ToastUtil.showErrorCode(mActivity, t.getIs_success())
                    }
                }

            })
    }

    /**
     * Missing settings clear the permission flag; a null parse result leaves the previous value.
     */
    private fun parseSettings(settings: String) {
        if (!TextUtils.isEmpty(settings)) {
            val bean = Gson().fromJson(settings, SetPermissionBean::class.java)
            if (bean != null) {
                musicPermission = if (bean.getMusic() == 0) 0 else 1
            }
        } else {
            musicPermission = 0
        }
    }

    /**
     * Broadcasts PRO_CANCEL_TIMER, unregisters the receiver only if registered, and cancels the
     * local countdown before the base teardown.
     */
    override fun onDestroy() {
        sendBroadcast(Intent().setAction("PRO_CANCEL_TIMER"))
        if (timerReceiver != null && receiverRegistered) {
            receiverRegistered = false
            unregisterReceiver(timerReceiver)
        }
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    /**
     * 0 shows the mute icon and label; any other level shows the volume icon. Example: 0 → mute,
     * 35 → volume on.
     */
    fun updateVolume(volumeLevel: Int) {
        volume = volumeLevel
        volumeView!!.setEnabled(true)
        volumeView!!.setClickable(true)
        val iconRes = if (volumeLevel == 0) R.drawable.iv_fm_music_mute
        else R.drawable.iv_fm_music_volume
        val textRes = if (volumeLevel == 0) R.string.fm_volume_off
        else R.string.fm_volume_on

        setPlayIcon(volumeView, textRes, iconRes)
    }

    /**
     * For FM albums the first entry whose voiceName matches supplies fmId and voiceId. With no
     * match nothing is played, but the status queries are still sent.
     */
    fun playSelectedMusic(musicName: String?) {
        if (isOnline()) {
            if ("Music" == curAlbum) {
                val cmd = "SET_LULLABY_PLAY,play,$musicName"
                sendCmd(cmd)
            } else {
                fmList?.let { list ->
                    for (bean in list) {
                        if (musicName == bean?.voiceName) {
                            val cmd = "SET_FM_PLAY," + bean?.fmId +
                                    "," + bean?.voiceId + ",play"
                            sendCmd(cmd)
                            break
                        }
                    }
                }
            }
            sendCmd("CHECK_ONLINE")
            sendCmd("GET_LULLABY_LIST")
        } else {
            ToastUtil.showDefault(mActivity, getResources().getString(R.string.baby_offline))
        }
    }

    /**
     * Drives the per-second GET_MP3_PLAYINFO requests between onResume and onPause.
     */
    private var tencentTimer: TencentTimer = TencentTimer()


    /**
     * Message 99 redraws the whole screen from BabyProTencentApp.data, returning false only when
     * no data exists; other messages are consumed.
     */
    private val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            99 -> {
                hideLoading()
                val data = BabyProTencentApp.data ?: return@Callback false

                val cmd = data.REQUEST_CMD
                val sleep = data.YSGN
                val volumeText = data.Volume
                val musicName = data.mp3_name
                val soothingName = data.CRY_APPEASE
                val totalSeconds = data.mp3_full_sec
                val currentSeconds = data.mp3_current_sec
                val playState = data.mp3_state
                val newPlayMode = data.FM_MODE
                val newAlbum = data.album_id
                val newPlayId = data.play_id
                val timersh = data.END_PLAYTIME
                val speakerState = data.SPEAKER

                // Sleep forces the play button and spinning background off regardless of the
                // reported play state.
                if ("1" == sleep) {
                    sleeping = true
                    mPlayView!!.setPlaying(false)
                    fmBackground?.setRunning(false)
                    mPlayView!!.setIsSleeping(true)
                } else {
                    sleeping = false
                    mPlayView!!.setIsSleeping(false)
                }

                if ("1" == speakerState) {
                    mPlayView!!.setSPEAKER(true)
                    mPlayView!!.setPlaying(false)
                    fmBackground?.setRunning(false)
                } else {
                    mPlayView!!.setSPEAKER(false)
                }
                // Updated after the view calls so onClick and the list popup see the same state
                // the view shows.
                speaker = "1" == speakerState
                mPlayView!!.setPlayType(newPlayMode)
                setPlayMode(newPlayMode)
                titleView!!.setText(musicName)

                // A null or non-numeric Volume falls back to 0, which shows the mute icon.
                var volumeValue = 0
                try {
                    volumeValue = Integer.parseInt(volumeText)
                } catch (ignored: Exception) {
                }
                this.volume = volumeValue
                mPlayView!!.setCurVolume(this.volume)
                updateVolume(this.volume)

                // Progress is drawn only for play-info replies. Example: 245 total seconds gives
                // "04:05". Minutes wrap at 60, so 3700 seconds shows "01:40".
                if ("GET_MP3_PLAYINFO" == cmd) {
                    val totalTime = Math.max(totalSeconds, 0)
                    val currentTime = Math.max(currentSeconds, 0)
                    val totalSecond = totalTime % 60
                    val totalMinute = totalTime / 60 % 60
                    val currentSecond = currentTime % 60
                    val currentMinute = currentTime / 60 % 60
                    // A total of 0 leaves the previous progress, play state and times on screen.
                    if (totalTime != 0) {
                        mPlayView!!.setPlaying(1 == playState)
                        fmBackground?.setRunning(1 == playState)
                        seekBar!!.max = totalTime
                        endTimeView!!.text = String.format(
                            Locale.getDefault(), "%02d:%02d", totalMinute, totalSecond
                        )
                        seekBar!!.progress = currentTime
                        startTimeView!!.text = String.format(
                            Locale.getDefault(), "%02d:%02d", currentMinute, currentSecond
                        )
                    }

                    // At second 1 or 3 of a track a status and list refresh is requested; polling
                    // each second makes at least one of them likely near a track start.
                    if (currentSeconds == 1 || currentSeconds == 3) {
                        sendCmd("CHECK_ONLINE")
                        sendCmd("GET_LULLABY_LIST")
                    }
                }

                soothingMusicName = soothingName
                currentMusicName = musicName

                if (soothingMusicName == currentMusicName) {
                    soothingMusicView!!.text =
                        getResources().getString(R.string.fm_soothing_music_have_set)
                } else {
                    soothingMusicView!!.text = getResources().getString(R.string.fm_soothing_music_set)
                }

                // END_PLAYTIME holds remaining seconds. timerEnabled comes from
                // DateTimeHelper.isNotAfter comparing now plus that time with now, both formatted.
                // An empty value leaves the timer state unchanged.
                if (!TextUtils.isEmpty(timersh)) {
                    timerSeconds = java.lang.Long.parseLong(timersh)
                    val millis = DateTimeHelper.formatDateTime(java.lang.Long.parseLong(timersh) * 1000L + System.currentTimeMillis())
                    timerEnabled = DateTimeHelper.isNotAfter(millis, DateTimeHelper.formatDateTime(System.currentTimeMillis()))

                    if (timerEnabled) {
                        if (timerSeconds > 0L) {
                            // startCountDown acts only when restartTimerPending is true, so
                            // repeated replies do not restart a running countdown.
                            startCountDown()
                        } else {
                            countDownTimer?.cancel()
                            countDownTimer = null
                            setPlayIcon(
                                timerStopView,
                                R.string.fm_timer_stop_on,
                                R.drawable.iv_fm_timer_stop_on
                            )
                        }
                    } else {
                        countDownTimer?.cancel()
                        countDownTimer = null
                        setPlayIcon(
                            timerStopView,
                            R.string.fm_timer_stop_off,
                            R.drawable.iv_fm_timer_stop_off
                        )
                    }
                }

                // After a list change the highlighted index is moved to the reported track; if
                // several entries share the name, the last match wins.
                if ("SET_LULLABY_PLAY" == cmd || "GET_LULLABY_LIST" == cmd) {
                    refreshMusicSource()
                    if (!TextUtils.isEmpty(mPlayView!!.getCurMusic())) {
                        var i = 0
                        for (track in BabyProTencentApp.getLullabyList()) {
                            if (musicName == track) {
                                mPlayView!!.setCurMusic(i)
                            }
                            i++
                        }
                    }
                }


                // 专辑切换后需要重新拉取FM列表
                if (fmDataLoaded && this.curAlbum != newAlbum) {
                    fmDataLoaded = false
                }

                // Committed after the album-change check above so the comparison uses the previous
                // album, then refreshData may fetch the new FM list.
                this.curAlbum = newAlbum
                this.curPlayId = newPlayId
                this.fmMode = newPlayMode

                refreshData()
                true
            }
            else -> true
        }
    })

    /**
     * Message 0 auto-closes the volume popup, posted 3000 ms after it opens; returns false so the
     * message is not treated as consumed.
     */
    private val volumeHandler = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == 0) {
            volumePopup?.dismiss()
        }
        false
    })

    /**
     * Acts only when forceCheck is true. A tap while the popup is showing closes it instead of
     * opening a second one.
     */
    private fun showVolumePopup(forceCheck: Boolean) {
        if (forceCheck) {
            if (volumePopup != null && volumePopup!!.isShow) {
                volumePopup!!.dismiss()
                return
            }
            volumePopup = MusicListPopup.showVolume(mActivity, -8,
                volumeView!!, volume, { value ->
                    val iconRes = if (value as Int == 0) R.drawable.iv_fm_music_mute
                    else R.drawable.iv_fm_music_volume
                    val textRes = if (value == 0) R.string.fm_volume_off
                    else R.string.fm_volume_on
                    setPlayIcon(volumeView, textRes, iconRes)
                    sendCmd("SET_LULLABY_PLAY,set_volume,$value")
                }, PopupDismissCallback())
        }
    }

    class PopupDismissCallback : SimpleCallback() {
        override fun beforeDismiss(popupView: BasePopupView) {
            super.beforeDismiss(popupView)
        }
    }

    /**
     * Returns early when the album has not changed, so the list is pushed to the view once per
     * album switch. The selection then moves from index 0 to the entry matching mp3_name.
     */
    private fun refreshMusicSource() {
        val data = BabyProTencentApp.data ?: return

        if (TextUtils.equals(lastAlbum, curAlbum)) return

        lastAlbum = curAlbum

        val mp3Name = data.mp3_name
        val mp3State = data.mp3_state
        val curVolume = data.Volume

        if ("Music" == curAlbum) {
            mPlayView!!.setMusicList(BabyProTencentApp.getLullabyList(), 0)
        } else {
            mPlayView!!.setMusicList(musicNames, 0)
        }

        var volumeValue = 0
        try {
            volumeValue = Integer.parseInt(curVolume)
        } catch (ignored: Exception) {
        }
        mPlayView!!.setCurVolume(volumeValue)
        mPlayView!!.setPlaying(1 == mp3State)
        fmBackground?.setRunning(1 == mp3State)

        for (i in BabyProTencentApp.getLullabyList().indices) {
            if (mp3Name == BabyProTencentApp.getLullabyList()[i]) {
                mPlayView!!.setCurMusic(i)
            }
        }
    }



    //音乐列表
    private fun showMusicList(musicList: List<String?>) {
        if (musicListPopup != null && musicListPopup!!.isShow) {
            musicListPopup!!.dismiss()
        } else {
            val index = musicList.indexOf(currentMusicName)
            MusicPlayerView.currentIndex = index
            musicListPopup = MusicListPopup.showMusicList(mActivity,
                musicList, index, MusicPlayerView.isPlaying,
                { _, position, _ ->
                    if (!speaker) {
                        if (!sleeping) {
                            if (permissionStatus != 0 && musicPermission != 0) {
                                ToastUtil.showDefault(mActivity, mActivity.resources.getString(R.string.account_authorization))
                            } else {
                                MusicPlayerView.currentIndex = position
                                if (musicList.isNotEmpty()) {
                                    playSelectedMusic(musicList[MusicPlayerView.currentIndex])
                                }
                            }
                        } else {
                            ToastUtil.showTop(mActivity, mActivity.resources.getString(R.string.baby_sleeping))
                        }
                        musicListPopup!!.dismiss()

                    } else {
                        ToastUtil.showTop(mActivity, mActivity.resources.getString(R.string.baby_voice_music_tips))
                    }

                }, object : SimpleCallback() {
                    override fun onDismiss(popupView: BasePopupView) {
                        super.onDismiss(popupView)
                        // Closing the list requests a fresh lullaby list so message 99 resyncs the
                        // highlighted track.
                        sendCmd("GET_LULLABY_LIST")
                    }
                })
        }
    }

    /**
     * The flag is set before registering. On API 33 and above the flag-taking overload with
     * RECEIVER_EXPORTED is used, which lets broadcasts from other apps reach this receiver.
     */
    private fun registerTimerReceiver() {
        if (!receiverRegistered) {
            timerReceiver = TimerReceiver()
            val filter = IntentFilter()
            receiverRegistered = true
            filter.addAction("com.pro_fm.timer")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timerReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(timerReceiver, filter)
            }
        }
    }

    /**
     * Only stores the broadcast's remaining seconds, 0 if absent; it does not restart or cancel
     * the running countdown.
     */
    inner class TimerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.pro_fm.timer") {
                timerSeconds = intent.getLongExtra("time", 0L)
            }
        }
    }

    /**
     * Needs an enabled timer, positive seconds and a pending restart. Example: 3725 s first shows
     * "01:02:05"; below one hour the format is "MM:SS". Finishing restores the icon according to
     * timerEnabled.
     */
    private fun startCountDown() {
        if (timerEnabled && timerSeconds > 0L && restartTimerPending) {
            restartTimerPending = false
            countDownTimer?.cancel()
            countDownTimer = null
            countDownTimer = object : CountDownTimer(timerSeconds * 1000, 1000L) {
                override fun onFinish() {
                    val textRes = if (timerEnabled) R.string.fm_timer_stop_on
                    else R.string.fm_timer_stop_off
                    val iconRes = if (timerEnabled) R.drawable.iv_fm_timer_stop_on
                    else R.drawable.iv_fm_timer_stop_off
                    setPlayIcon(timerStopView, textRes, iconRes)
                    countDownTimer!!.cancel()
                    countDownTimer = null
                }

                override fun onTick(millisUntilFinished: Long) {
                    val remaining = millisUntilFinished / 1000L
                    val seconds = remaining % 60L
                    val minutes = remaining / 60L % 60L
                    val hours = remaining / 60L / 60L % 60L
                    val builder = StringBuilder()
                    val formatter = Formatter(builder, Locale.getDefault())

                    val text = if (hours > 0L) {
                        formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                    } else {
                        formatter.format("%02d:%02d", minutes, seconds).toString()
                    }

                    setTimerIcon(timerStopView, text, R.drawable.iv_fm_timer_stop_on)
                }
            }.start()
        }
    }

    /**
     * Same compound-drawable setup as setPlayIcon but with literal text, used for the live
     * countdown.
     */
    private fun setTimerIcon(textView: TextView?, text: String, iconRes: Int) {
        val drawable = ContextCompat.getDrawable(mActivity, iconRes)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        textView?.setCompoundDrawables(null, drawable, null, null)
        textView?.setText(text)
    }

    /**
     * Every device command is sent through TencentIOT.sendCmdSync to the app's productId and
     * deviceName.
     */
    private fun sendCmd(cmd: String?) {
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId,
            BabyProTencentApp.deviceName, cmd, 0)
    }

    private fun isOnline(): Boolean {
        return true
    }

    /**
     * Schedules GET_MP3_PLAYINFO through TencentTimer with the values 0L and 1000L; each reply is
     * drawn by message 99.
     */
    private fun startPlayInfoTimer() {
        val callback = { sendCmd("GET_MP3_PLAYINFO") }
        tencentTimer.start(0L, 1000L, callback)
    }

    /**
     * Called from onPause so polling does not continue while the screen is hidden.
     */
    private fun stopPlayInfoTimer() {
        tencentTimer.stop()
    }
}
