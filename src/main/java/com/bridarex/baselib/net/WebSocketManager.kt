/*
 * Opens an OkHttp WebSocket to a fixed URL as soon as an instance is created. Open, text-message
 * and failure events are relayed to the optional listener on the main thread. Setup runs in a
 * coroutine on a private IO scope, so socket stays null until newWebSocket returns, and sends made
 * before then are dropped. disconnect cancels that scope and closes the socket; listener callbacks
 * launched on the scope after that do not run.
 */
package com.bridarex.baselib.net

import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.TimeUnit

class WebSocketManager(private val url: String,
                       private val listener: MessageListener?
) {
    private var client: OkHttpClient? = null
    /**
     * Volatile because it is written from the IO coroutine and read by sendText, sendBytes and
     * disconnect on other threads.
     */
    @Volatile
    private var socket: WebSocket? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        connect()
    }

    /**
     * 初始化websocket
     */
    fun connect() {
        scope.launch(Dispatchers.IO) {
            // A new client is built on every connect call, with a one-second ping interval.
            client = OkHttpClient.Builder()
                .pingInterval(1, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val request: Request = Request.Builder()
                .url(url)
                .build()

            socket = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // WebSocket 连接成功
                    LogUtils.iTag(TAG,"WebSocket opened")
                    //通知外部
                    scope.launch(Dispatchers.Main) {
                        listener?.onOpen()
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // 接收到文本消息
                    LogUtils.iTag(TAG,"Received message: $text")
                    scope.launch(Dispatchers.Main) {
                        listener?.onMessage(text)
                    }
                }

                // Binary frames are only logged; they are not forwarded to the listener.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // 接收到二进制消息（大多数情况下使用 String 消息）
                    LogUtils.iTag(TAG,"Received bytes: ${bytes.hex()}")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // WebSocket 即将关闭
                    webSocket.close(NORMAL_CLOSURE_STATUS, null)
                    LogUtils.iTag(TAG,"WebSocket is closing: $code / $reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // WebSocket 发生错误
                    LogUtils.iTag(TAG, "WebSocket error: ${t.message}")
                    scope.launch(Dispatchers.Main) {
                        listener?.onFailure(t)
                    }
                }
            })

            // If disconnect cancelled the scope while the socket was being created, the new socket
            // is closed right away.
            if (!isActive) socket?.close(NORMAL_CLOSURE_STATUS, "disconnect")

            client?.dispatcher?.executorService?.shutdown()
        }
    }


    // 断开 WebSocket 连接
    fun disconnect() {
        scope.cancel()  // 取消协程
        socket?.close(1000, "disconnect")
    }



    /**
     * 发送字节数组
     */
    fun sendBytes(data: ByteArray) {
        socket?.send(ByteString.of(*data))
    }



    /**
     * 发送文本消息
     */
    fun sendText(message: String) {
        socket?.send(message)
    }

    /**
     * 消息监听
     */
    interface MessageListener {
        /**
         * Default empty bodies let listeners override only the events they need.
         */
        fun onOpen() {}
        fun onMessage(text: String) {}
        fun onFailure(t: Throwable) {}
    }

    companion object {
        private const val TAG = "WebSocketManager"
        private const val NORMAL_CLOSURE_STATUS = 1000
    }

}
