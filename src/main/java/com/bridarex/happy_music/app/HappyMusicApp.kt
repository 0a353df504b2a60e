/*
 * Holds process-wide player state for a remote music device and routes commands and replies. A
 * device is attached with connectDevice (stream client plus key) or connectCamera (IoT camera);
 * then startSession registers both reply listeners, sends the first queries and starts polling.
 * sendCommand writes to every channel that is set, and both channels' replies end in postResponse,
 * which parses JSON on the main thread into the LiveData fields. reset unbinds and clears
 * everything so a new session can start.
 */
package com.bridarex.happy_music.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.camera.stream.CameraDataCallback
import app.camera.stream.StreamClient
import api.CollectApi
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.filter.EncryptUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.happy_music.data.AiModeData
import com.bridarex.happy_music.data.Mp3InfoData
import com.bridarex.happy_music.data.MusicDataInfo
import com.bridarex.happy_music.data.OnlineData
import com.bridarex.happy_music.http.AlbumType
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.vip.activity.VipMainActivity
import com.bridarex.vip.app.VipApp
import ui.miniplayer.AlbumRepository
import java.nio.charset.StandardCharsets

/**
 * All state sits in the companion object, so it is shared by every caller.
 */
class HappyMusicApp : BaseApplication() {
    companion object {
        /**
         * Makes startSession run once; only reset clears it.
         */
        var sessionActive: Boolean = false
        /**
         * Set once the VIP purchase page is launched so repeated play requests open it only once;
         * checkPermission and reset clear it.
         */
        private var vipPending = false

        //当前设备信息
        var deviceId: String? = null
        var deviceType = 0
        /**
         * camera and iotDevice are independent channels; sendCommand uses each one that is
         * non-null.
         */
        private var camera: IOTCamera? = null

        private var iotDevice: StreamClient? = null
        private var encryptKey: String? = null

        //设备列表
        val deviceList: MutableList<String> = ArrayList()
        //播放列表
        val musicList = ArrayList<MusicDataInfo>()
        //状态轮询
        private val pollTimer = TencentTimer()
        /**liveData**/
        //CHECK_ONLINE返回数据
        val onlineLiveData = MutableLiveData<OnlineData>()
        //GET_MP3_PLAYINFO返回数据
        val mp3InfoLiveData = MutableLiveData<Mp3InfoData>()
        //AI模式
        val aiModeLiveData = MutableLiveData<AiModeData>()
        //播放首选项的下标
        val playIndexLiveData = MutableLiveData(-1)
        /**
         * Filled from CHECK_ONLINE's END_PLAYTIME, separately from playIndexLiveData, which
         * setPlayList sets.
         */
        var playIndex = -1
        /**
         * Only commandRequest does anything: its text goes straight to postResponse.
         */
        private val commandCallback = object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) {
                postResponse(requestCmd)
            }

            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
            override fun onInfoSEI(info: String?) {}
            override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        }
        private val ioCtrlListener = object : CameraDataCallback() {
            override fun receiveIOCtrlData(session: StreamClient, channel: Int, type: Int, data: ByteArray?) {
                Handler(Looper.getMainLooper()).post {
                    if (data != null) {
                        val content = String(data, StandardCharsets.UTF_8)
                        // 取第一个"}"之后的内容
                        val json = content.substring(content.indexOf("}", 0, false) + 1)
                        postResponse(json)
                    }
                }
            }
        }

        // 上层统一调用接口
        fun sendCommand(msg: String, isWrap: Boolean = true, isSync: Boolean = false) {
            if (null != camera) {
                val productId = camera!!.productId
                val deviceName = camera!!.deviceName
                val secret = camera!!.secret
                // E.g. productId "P1" and deviceName "d7" give "P1/d7".
                val devicePath = "$productId/$deviceName"
                TencentIOT.getInstance().sendCmdSync(
                    devicePath,
                    secret,
                    msg,
                    0
                )
            }
            if (null != encryptKey && null != iotDevice) {
                val encMsg = EncryptUtils.encryptIfEnabled(
                    msg, encryptKey!!,
                    true
                )
                // The stream client gets the possibly encrypted text as UTF-8 bytes on channel 0
                // with type 800.
                val encBytes = encMsg.toByteArray(StandardCharsets.UTF_8)
                iotDevice!!.sendIOCtrlToChannel(0, 800, encBytes)
            }
        }

        /**
         * Clears vipPending so the next VIP play request may open the purchase page again, then
         * re-queries permission only if a uid is already known.
         */
        fun checkPermission(activity: AppCompatActivity) {
            vipPending = false

            val uid = VipApp.permissionLiveData.value?.forUid
            uid?.let { VipApp.queryPermission(activity, it) }
        }

        fun startSession(activity: AppCompatActivity, uid: String?) {
            var session: String? = uid
            // An empty uid falls back to the "USERUID" preference, read before the sessionActive
            // check.
            if (TextUtils.isEmpty(session)) {
                session = SpUtils.getString(activity, "USERUID")
            }

            if (sessionActive) {
                return
            }

            sessionActive = true
            // Listeners go in before the first commands so their replies are not missed;
            // bindIoCtrl only binds if connectDevice already set iotDevice.
            registerCommandCallback()
            bindIoCtrl()
            // 主动查询设备状态和音频列表
            sendCommand("CHECK_ONLINE")
            sendCommand("GET_LULLABY_LIST")
            // 开始轮询查询设备播放状态
            startPolling()
            VipApp.queryPermission(activity, session!!)
        }

        /**
         * Null entries are dropped, but currPosition is stored as given; e.g. [a, null, b] with 2
         * leaves musicList [a, b] and index 2.
         */
        fun setPlayList(currPosition: Int, playList: List<MusicDataInfo?>) {
            playIndexLiveData.value = currPosition
            musicList.clear()
            for (info in playList) {
                if (info != null) {
                    musicList.add(info)
                }
            }
        }

        /**
         * Does not clear camera, so both channels can be set at once; must run before startSession
         * for the stream client to be bound.
         */
        fun connectDevice(all: List<String>, currentDeviceId: String?, tokenId: StreamClient?, encryptKey: String?, type: Int) {
            deviceList.clear()
            deviceList.addAll(all)
            deviceId = currentDeviceId
            iotDevice = tokenId
            HappyMusicApp.encryptKey = encryptKey
            deviceType = type
        }

        fun connectCamera(all: List<String>, camera: IOTCamera?) {
            deviceList.clear()
            deviceList.addAll(all)
            // With no camera, deviceId becomes null and deviceType 0.
            deviceId = if (null != camera) camera.deviceId else null
            HappyMusicApp.camera = camera
            deviceType = if (null != camera) camera.deviceType else 0
        }

        /**
         * Matching is by substring, so one JSON string can update more than one LiveData. Each
         * parse has its own try, so one failure is logged and the others still run. Posting to the
         * main looper is required because LiveData.setValue must be called there.
         */
        fun postResponse(json: String) {
            Handler(Looper.getMainLooper()).post {
                // getMp3PlayInfo
                try {
                    if (json.contains("GET_MP3_PLAYINFO")) {
                        mp3InfoLiveData.value = Gson().fromJson(json, Mp3InfoData::class.java)
                    }
                } catch (e: Exception) {
                    Log.e("HappyMusicApp", "解析GetMp3PlayInfo出现异常[$e]")
                }

                // checkOnLine
                try {
                    if (json.contains("CHECK_ONLINE")) {
                        onlineLiveData.value = Gson().fromJson(json, OnlineData::class.java)
                        val endPlaytime = onlineLiveData.value?.END_PLAYTIME
                        // E.g. END_PLAYTIME "3" gives 3; a missing value gives -1. A non-numeric
                        // value throws into the catch after onlineLiveData is already set, leaving
                        // playIndex unchanged.
                        val index = if (onlineLiveData.value != null && endPlaytime != null) endPlaytime.toInt() else -1
                        playIndex = index
                    }
                } catch (e: Exception) {
                    Log.e("HappyMusicApp", "解析CheckOnline出现异常[$e]")
                }

                //查询AIMODE
                try {
                    if (json.contains("GetAIMode")) {
                        aiModeLiveData.value = Gson().fromJson(json, AiModeData::class.java)
                    }
                } catch (e: Exception) {
                    Log.e("HappyMusicApp", StringBuilder().append("解析GetAiMode出现异常[").append(e).append("]").toString())
                }
            }
        }

        // 上层主动查询播放状态接口
        fun startPolling() {
            pollTimer.start(0L, 1000L) {
                sendCommand("GET_MP3_PLAYINFO", false, true)
            }
        }

        fun stopPolling() {
            pollTimer.stop()
        }

        fun reset() {
            vipPending = false
            sessionActive = false
            // Unbinding comes before iotDevice is nulled, since unbindIoCtrl needs it to remove
            // the listener.
            unbindIoCtrl()
            unregisterCommandCallback()
            stopPolling()
            // 设备信息
            deviceId = null
            deviceList.clear()

            camera = null

            iotDevice = null
            HappyMusicApp.encryptKey = null

            // 播放状态
            musicList.clear()
            // setValue here requires reset to be called on the main thread.
            playIndexLiveData.value = -1
            playIndex = -1
        }

        private fun unbindIoCtrl() {
            if (null != iotDevice) {
                iotDevice!!.removeStatusListener(ioCtrlListener)
            }
        }

        private fun unregisterCommandCallback() {
            TencentIOT.getInstance().unregisterCallback(commandCallback)
        }

        /**
         * The deviceId parameter shadows the companion field; it is the id passed to
         * AlbumRepository and into SET_FM_PLAY. Empty id does nothing, "Music" plays lullaby1.mp3,
         * empty type does nothing, and a VIP id without service opens the purchase page. Every
         * other case sends e.g. "SET_FM_PLAY,42,2,play".
         */
        fun handlePlayRequest(
            activity: AppCompatActivity?,
            activityResultLauncher: ActivityResultLauncher<Intent>?,
            deviceId: String?,
            type: String?,
        ) {
            if (TextUtils.isEmpty(deviceId)) {
                return
            }
            if ("Music" == deviceId) {
                sendCommand("SET_LULLABY_PLAY,play,lullaby1.mp3")
                return
            }

            if (TextUtils.isEmpty(type)) {
                return
            }

            val info = AlbumRepository.getAlbumType(deviceId!!)
            if (info == AlbumType.VIP) {
                // VIP! 校验是否已经购买
                val permissionData = VipApp.permissionLiveData.value
                val hasVip = permissionData?.hasVipService ?: false
                if (hasVip) {
                    // VIP! 直接播放
                    sendCommand("SET_FM_PLAY,$deviceId,$type,play")
                } else {
                    // VIP! 跳到购买页面
                    if (!vipPending && activity != null) {
                        val intent = Intent(activity, VipMainActivity::class.java)
                        // vipPending becomes true even when the launcher is null, so later VIP
                        // requests skip the page until checkPermission or reset.
                        activityResultLauncher?.launch(intent)
                        vipPending = true
                    }
                }
            } else {
                // DEFAULT: 直接播放
                sendCommand("SET_FM_PLAY,$deviceId,$type,play")
            }
        }

        /**
         * 根据id来获取音频数据
         */
        fun fetchAndPlaySong(context: Context, id: String?, pmId: String?) {
            if (TextUtils.isEmpty(id)) {
                return
            }
            // The position of the item whose pmId matches becomes the play index, or 0 with no
            // match. The list is stored through setPlayList, and the play screen opens with
            // isPlayNewSong true.
            CollectApi.fetchSongData(context,id) { songDataInfo ->
                // 查询在整个列表中的 index, 记录下来
                val  currentIndex = songDataInfo.data.indexOfFirst {
                    it.pmId == pmId
                }.takeIf { it >= 0 } ?: 0

                setPlayList(currentIndex, songDataInfo.data)
                val bundle = Bundle()
                //播放新的歌曲
                bundle.putBoolean("isPlayNewSong", true)
                ActivityNavigator.startActivity(context, HappyMusicPlayActivity::class.java, bundle)
            }
        }

        /**
         * Only binds if iotDevice is set when startSession runs; a later connectDevice call does
         * not bind.
         */
        private fun bindIoCtrl() {
            if (null != iotDevice) {
                iotDevice!!.addStatusListener(ioCtrlListener)
            }
        }

        private fun registerCommandCallback() {
            TencentIOT.getInstance().registerCallback(commandCallback)
        }
    }

}
