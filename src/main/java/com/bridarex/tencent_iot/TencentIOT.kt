/*
 * Exposes one shared object that drives a device connection by forwarding each public call to a
 * Service, a Speech, a Stream, a shared Cmd and two Player instances. startService hands the
 * shared Cmd, Speech and Stream to Service, and gives both players the status callback. The main
 * stream pairs the shared Cmd with the first player, while the second stream gets player2 and a
 * new Cmd on each call. File transfer goes straight to XP2P and acts only while Service reports
 * CONNECTED. Playback builds a URL from Service's prefix and restarts the first player.
 */
package com.bridarex.tencent_iot

import android.content.Context
import android.media.MediaScannerConnection
import com.bridarex.tencent_iot.stream.Cmd
import com.bridarex.tencent_iot.stream.Player
import com.bridarex.tencent_iot.stream.Service
import com.bridarex.tencent_iot.stream.Speech
import com.bridarex.tencent_iot.stream.Stream
import com.bridarex.tencent_iot.stream.StreamUtils
import com.bridarex.tencent_iot.stream.Xp2pImpl
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.xnet.XP2P
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException

/**
 * 腾讯IoT 对外 连接服务 API
 */
class TencentIOT : Xp2pImpl() {

    companion object {
        /**
         * Created lazily on first access, and by default lazy is synchronized so only one instance
         * is built; the JVM getter is renamed to instance so it does not clash with getInstance
         * below.
         */
        @get:JvmName("instance")
        val instance: TencentIOT by lazy { TencentIOT() }

        /** The callers' other name for [instance]. */
        fun getInstance(): TencentIOT = instance

        const val TAG = "XP2P"

        const val STANDARD = "standard"
        const val HIGH = "high"

        /** 超时时间 */
        const val TIMEOUT_US = 2_000_000L

        // 画质
        const val SUPER_4K = "super/4k"
        const val SUPER_3K = "super/3k"
        const val SUPER_2K = "super/2k"


        /**
         * Status codes compared against Service's deviceConnectStatus; startFile and stopFile act
         * only when it equals CONNECTED (1004).
         */
        const val CONNECTED = 1004

        const val CONNECTED_FAILED = 1005

        const val DISCONNECTED = 1003

        const val CHECK_FAILED = 1010
    }

    /** 语音权限 */
    var babyVoicePermission = 0
        /**
         * The setter is renamed on the JVM so the explicit setBabyVoicePermission(Int) below can
         * exist without a signature clash; the value reaches Service and the first player only
         * when startService copies it.
         */
        @JvmName("assignBabyVoicePermission") set

    private var mContext: Context? = null

    /** 手机号 */
    var phone = ""
        /**
         * Renamed for the same reason; setPhone turns null into an empty string, and the stored
         * value is the first argument of every sendCmdSync.
         */
        @JvmName("assignPhone") set

    /** The callers' setter form of [babyVoicePermission] and [phone]. */
    fun setBabyVoicePermission(permission: Int) {
        babyVoicePermission = permission
    }

    fun setPhone(phone: String?) {
        this.phone = phone.orEmpty()
    }

    // 服务
    private val service: Service = Service()

    // 语音
    private val speech: Speech = Speech()

    // 流
    private val stream: Stream = Stream()

    // 播放
    private val player: Player = Player()

    // 播放
    private val player2: Player = Player()

    // 指令
    private val cmd: Cmd = Cmd()

    /**
     * 状态回调
     */
    interface OnDeviceStatusCallback {
        /** 当前状态 */
        fun status(status: Int)
    }

    /**
     * 指令
     */
    interface OnCommandCallback {
        /** 收到远端数据，比如设备转发 */
        @Throws(JSONException::class)
        fun commandRequest(deviceId: String, jsonDict: String)

        /** 获取sei信息 */
        fun onInfoSEI(seiInfo: String?)

        /** 收到设备消息 */
        @Throws(JSONException::class)
        fun onDeviceMsgArrived(dev_id: String?, buffer: ByteArray?, len: Int)

        /** 视频流 */
        fun avDataRecvHandle(dev_id: String?, data_type: ByteArray?, len: Int)
    }

    /** 注册接口 */
    override fun registerCallback(onCommandCallback: OnCommandCallback) {
        // The same callback goes to the first player, the shared Cmd and Service, so unregistering
        // needs that same object to reach all three; player2 and the second stream's Cmd are not
        // given it.
        player.registerCallback(onCommandCallback)
        cmd.registerCallback(onCommandCallback)
        service.registerCallback(onCommandCallback)
    }

    /** 移除接口 */
    override fun unregisterCallback(onCommandCallback: OnCommandCallback) {
        player.unregisterCallback(onCommandCallback)
        cmd.unregisterCallback(onCommandCallback)
        service.unregisterCallback(onCommandCallback)
    }

    /** 同步发送指令 */
    @Synchronized
    override fun sendCmdSync(
        cmd: String?,
        msg: String?,
        callback_session_id: String?,
        cgi_timeout_ms: Int,
        need_ack: Boolean,
        try_app_channal: Boolean,
        encrypt: Boolean,
    ) {
        // @Synchronized locks on this singleton, so concurrent callers send one command at a time.
        this.cmd.sendCmdSync(
            phone,
            cmd,
            msg,
            callback_session_id,
            cgi_timeout_ms,
            need_ack,
            try_app_channal,
            encrypt
        )
    }

    /** 静音或开启，实时 */
    override fun setSound(isSound: Boolean) {
        player.setVolume(if (!isSound) 1f else 0f)
    }

    /** 截图 */
    override fun snapShot(
        monitor: TencentMonitor,
        path: String,
        onScanCompletedListener: MediaScannerConnection.OnScanCompletedListener
    ) {
        monitor.snapShot(path, player.size, onScanCompletedListener)
    }

    override fun startFile(
        fileParam: String?,
        saveFile: String?,
        onReceive: (absFileName: String, status: Int) -> Unit
    ) {
        // Returns silently unless Service reports CONNECTED, and in that case onReceive is not
        // stored.
        if (service.deviceConnectStatus != CONNECTED) return
        service.setOnReceive(onReceive)
        // A null saveFile still stores onReceive but starts no receive; otherwise StreamUtils
        // resolves the path and XP2P receives into it.
        saveFile?.let {
            XP2P.startAvRecvService(fileParam, StreamUtils.getFile(it), true)
        }
    }

    /** 开始录制  */
    override fun startRecord(path: String): Int {
        return player.startRecord(path)
    }

    /** 副码流 */
    override fun startSecondStream(
        monitor: TencentMonitor?,
        quality: String,
        channel: Int,
        isKEY: Boolean
    ) {
        // Unlike startStream, this builds a fresh Cmd on each call and pairs it with player2, so
        // callbacks added through registerCallback are not attached to that Cmd.
        stream.startSecondStream(Cmd(), player2, monitor, quality, channel, isKEY)
    }

    /** 启动服务 */
    override fun startService(
        context: Context,
        deviceId: String,
        productId: String,
        deviceName: String,
        xp2pInfo: String,
        onStatus: (status: Int) -> Unit
    ) {
        // Both players share the one onStatus, and the voice permission is copied at this moment,
        // so a later change needs another startService to reach Service and the first player.
        mContext = context
        player.setOnStatus(onStatus)
        player2.setOnStatus(onStatus)
        stream.deviceId = deviceId
        service.voicePermission = babyVoicePermission
        player.setVoicePermission(babyVoicePermission)
        // Service receives the shared Cmd, Speech and Stream, the same instances that startStream,
        // startSpeech and stopStream use later.
        service.startService(
            cmd,
            speech,
            stream,
            context,
            productId,
            deviceName,
            xp2pInfo,
            onStatus
        )
    }

    override fun startSpeech(context: Context, id: String, phoneType: Int) {
        // Speech is tied to the first player, not player2.
        speech.startSpeech(player, context, id, phoneType)
    }

    /** 开始播放，开始播放主码流 */
    override fun startStream(monitor: TencentMonitor?, quality: String, channel: Int, isKEY: Boolean) {
        stream.startStream(cmd, player, monitor, quality, channel, isKEY)
    }

    /** 结束拉取文件 */
    override fun stopFile(fileParam: String?) {
        if (service.deviceConnectStatus != CONNECTED) return
        XP2P.stopAvRecvService(fileParam, null)
    }

    /** 结束录制  */
    override fun stopRecord(): Int {
        return player.stopRecord()
    }

    /** 结束副码流 */
    override fun stopSecondStream() {
        // Only player2 is stopped; stream.stopStream is not called here, unlike in stopStream.
        player2.stopPlayer()
    }

    /** 结束服务 */
    override fun stopService(id: String) {
        // Clears the stored context before Service stops the given id; startService sets it again.
        mContext = null
        service.stopService(id)
    }

    override fun stopSpeech(id: String) {
        speech.stopSpeech(id)
    }

    /** 结束播放 */
    override fun stopStream() {
        // 1.先停播
        player.stopPlayer()
        // 2.停流
        stream.stopStream()
    }

    /**
     * Builds a new formatter per call in the default locale and time zone; the input is epoch
     * milliseconds, so playFile multiplies its seconds by 1000, e.g. 90 becomes 90000.
     */
    private fun longTimesToString(times: Long): String {
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        )
        return formatter.format(times)
    }

    override fun playFile(
        monitor: TencentMonitor?,
        channelId: Int,
        startTime: Long,
        endTime: Int,
        isKEY: Boolean,
        device: String?
    ) {
        // 1.检查 surface 是否有效
        monitor?.run {
            // Returns only when a surface exists and is invalid; a null monitor or a null surface
            // passes this check.
            if (surface?.isValid == false) {
                return
            }
        }
        // 2.开始播放
        val st = longTimesToString(startTime * 1000)
        "开始加载视频 start_time:[${startTime}]$st end_time=${endTime}"
        // The playback path from StreamUtils, with startTime in seconds as the caller passed it,
        // is appended to Service's urlPrefix.
        val url = service.urlPrefix + StreamUtils.getPlayback(
            channelId,
            startTime,
            endTime,
            device
        )
        // The first player is stopped before it restarts on the playback URL, always at HIGH
        // quality with the shared Cmd.
        player.stopPlayer()
        player.startPlayer(cmd, monitor!!, url, HIGH, isKEY)
    }
}
