/*
 * Bridges the XP2P peer-to-peer SDK to the app's stream, command and speech objects for one device
 * session. startService stores the Cmd, Speech and Stream objects, installs a single XP2PCallback
 * and starts the SDK connection. That callback turns SDK events into connection-state updates on
 * those objects, the status listener and deviceConnectStatus. It also forwards device messages and
 * audio/video data to every registered OnCommandCallback. stopService resets the connect codes and
 * the URL prefix, drops every reference and detaches the callback.
 */
package com.bridarex.tencent_iot.stream

import android.content.Context
import com.bridarex.baselib.filter.HttpUtils
import com.bridarex.tencent_iot.TencentIOT
import com.tencent.xnet.XP2P
import com.tencent.xnet.XP2PAppConfig
import com.tencent.xnet.XP2PCallback
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class Service {
    private var cmd: Cmd? = null
    private var connectJob: Job? = null
    private var stream: Stream? = null
    private var speech: Speech? = null
    private var onStatus: ((status: Int) -> Unit)? = null
    private var onReceive: ((string: String, eventCode: Int) -> Unit)? = null
    var voicePermission: Int = 0
    /**
     * Synchronized because SDK callbacks and register/unregister calls may arrive on different
     * threads.
     */
    private val callbackList = Collections.synchronizedList<TencentIOT.OnCommandCallback>(mutableListOf())
    var deviceConnectStatus: Int = 0
    var urlPrefix: String = ""
    private val xP2PCallback = object : XP2PCallback {
        override fun fail(id: String?, errorCode: Int) {
            "fail...errorCode=${errorCode}".logI()
        }

        override fun commandRequest(id: String?, msg: String) {
            "commandRequest...msg=${msg}".logI()
        }

        // When the payload text contains "YSGN" with value "1", Cmd is told SEI was received. The
        // raw bytes then go to every registered callback, and an empty string is returned to the
        // SDK.
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int): String {
            "onDeviceMsgArrived...data=${data.contentToString()} callbackList.size=${callbackList.size}".logI()
            data?.run {
                val str = String(data)
                if (str.contains("YSGN")) {
                    val jsonObject = JSONObject(str)
                    val ysgn = jsonObject.getString("YSGN")
                    if (ysgn == "1") {
                        cmd?.setOnSeiReceived(true)
                    }
                }
            }
            // Snapshot taken under the list's lock, so callbacks run outside it and may register
            // or unregister during dispatch.
            for (callback in synchronized(callbackList) { callbackList.toList() }) {
                callback.onDeviceMsgArrived(id, data, len)
            }
            return ""
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {
            for (callback in synchronized(callbackList) { callbackList.toList() }) {
                callback.avDataRecvHandle(id, data, len)
            }
        }

        override fun avDataCloseHandle(id: String?, msg: String, errorCode: Int) {
            "avDataCloseHandle...msg=${msg} errorCode=${errorCode}".logI()
        }

        // Every event first reaches onReceive raw. Only the four known codes change state; any
        // other code just reaches onReceive.
        override fun xp2pEventNotify(id: String?, msg: String, event: Int) {
            "xp2pEventNotify...msg=${msg} event=${event}".logI()
            onReceive?.invoke(msg, event)
            when (event) {
                TencentIOT.DISCONNECTED -> {
                    speech?.connectStatus = TencentIOT.DISCONNECTED
                    onStatus?.invoke(TencentIOT.DISCONNECTED)
                    deviceConnectStatus = event
                }

                // reported to listeners like event 1003
                TencentIOT.CHECK_FAILED -> {
                    speech?.connectStatus = TencentIOT.DISCONNECTED
                    onStatus?.invoke(TencentIOT.DISCONNECTED)
                    deviceConnectStatus = event
                }

                TencentIOT.CONNECTED -> {
                    speech?.connectStatus = TencentIOT.CONNECTED
                    onStatus?.invoke(TencentIOT.CONNECTED)
                    // Connect code 0 marks a live session; stopService sets -1.
                    stream?.connectCode = 0
                    cmd?.setConnectCode(0)
                    id?.run {
                        // The prefix comes from the SDK for this connection id, is empty if null
                        // and is mirrored into Stream.
                        urlPrefix = XP2P.delegateHttpFlv(id).orEmpty()
                        stream?.urlPrefix = urlPrefix
                    }
                    deviceConnectStatus = event
                }

                TencentIOT.CONNECTED_FAILED -> {
                    speech?.connectStatus = TencentIOT.CONNECTED_FAILED
                    onStatus?.invoke(TencentIOT.CONNECTED_FAILED)
                    deviceConnectStatus = event
                }
            }
        }
    }

    /**
     * Built once per Service. The key string is split on "," into app key then secret; if
     * getTencentKey returns null, both stay unset.
     */
    internal val xp2pConfig = XP2PAppConfig().apply {
        HttpUtils.getTencentKey()?.split(",")?.let {
            appKey = it[0]
            appSecret = it[1]
        }
        autoConfigFromDevice = true
        type = 0
    }

    fun setOnReceive(onReceive: (string: String, eventCode: Int) -> Unit) {
        this.onReceive = onReceive
    }

    fun registerCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        // Adding the same callback twice is ignored, so it is not dispatched twice.
        if (callbackList.contains(onCommandCallback)) {
            return
        }
        callbackList.add(onCommandCallback)
    }

    fun startService(
        cmd: Cmd,
        speech: Speech,
        stream: Stream,
        context: Context,
        productId: String,
        deviceName: String,
        xp2pInfo: String,
        onStatus: (status: Int) -> Unit
    ) {
        this.onStatus = onStatus
        this.cmd = cmd
        this.speech = speech
        this.stream = stream
        // The callback is set before the SDK starts, so early connection events are not lost.
        XP2P.setCallback(xP2PCallback)
        // The SDK start runs on the main dispatcher in GlobalScope; exceptions are only printed,
        // and the status then never leaves its previous value.
        connectJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                XP2P.startService(context, productId, deviceName, xp2pInfo, xp2pConfig)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Command sending starts at once, without waiting for CONNECTED.
        cmd.startSendCmd()
    }

    fun stopService(id: String) {
        // Cleared first so nothing is forwarded during teardown; callbacks must be registered
        // again after a restart.
        callbackList.clear()
        cmd?.setOnSeiReceived(false)
        stream?.urlPrefix = ""
        urlPrefix = ""
        stream?.connectCode = -1
        cmd?.setConnectCode(-1)
        stream?.stopStream()
        cmd?.stopSendCmd()
        connectJob?.cancel()
        XP2P.stopService(id)
        cmd = null
        connectJob = null
        stream = null
        speech = null
        onReceive = null
        onStatus = null
        XP2P.setCallback(null)
    }

    fun unregisterCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        callbackList.remove(onCommandCallback)
    }
}
