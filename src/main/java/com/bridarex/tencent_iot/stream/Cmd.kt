package com.bridarex.tencent_iot.stream

import com.bridarex.baselib.filter.EncryptUtils
import com.bridarex.tencent_iot.TencentIOT
import com.tencent.xnet.XP2P
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.LinkedList

/**
 * Buffers outgoing commands in a queue that one background coroutine drains over XP2P, retrying
 * empty replies and passing non-empty replies to every registered callback.
 */
class Cmd {
    private var onSeiReceived = false
    private var cmdJob: Job? = null
    private val cmdQueue = LinkedList<Command>()
    private val callbackList = Collections.synchronizedList(mutableListOf<TencentIOT.OnCommandCallback>())
    /**
     * The send loop only dequeues while this is 0 and an SEI has been reported through
     * setOnSeiReceived(true).
     */
    private var connectCode = 0 // 定義連接狀態變數

    data class Command(
        val id: String,
        val cmdSource: String,
        val command: ByteArray,
        val channel: Int,
        val rePost: Boolean,
        val needCallback : Boolean,
        val canClear : Boolean
    ){
        /**
         * Equality and hash use only the encoded bytes, so two commands with different ids or
         * channels but identical bytes count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Command) return false

            if (!command.contentEquals(other.command)) return false

            return true
        }

        override fun hashCode(): Int {
            return command.contentHashCode()
        }
    }

    /**
     * 註冊回調
     */
    fun registerCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        if (callbackList.contains(onCommandCallback)) return
        callbackList.add(onCommandCallback)
    }

    /**
     * 添加到隊列
     */
    @Synchronized
    fun sendCmdSync(phone:String,id: String?, key: String?, cmdSource: String?, channel: Int, needCallback: Boolean = true, rePost: Boolean = true, canClear: Boolean = false) {
        try {
            // The return inside the inline forEach leaves sendCmdSync entirely, so a new request
            // is dropped while one with the same cmdSource is still queued.
            cmdQueue.forEach { command -> if (command.cmdSource == cmdSource) return }
            if (id.isNullOrEmpty() || key.isNullOrEmpty() || cmdSource.isNullOrEmpty()) return
            // The source string is passed through encryptIfEnabled with the key, then framed for
            // the channel together with phone.
            val cmd = StreamUtils.getCmd(channel, EncryptUtils.encryptIfEnabled(cmdSource, key, true), phone)
            // Sources containing UYTKZ or SET_MOTOR_RESET are never retried, whatever rePost the
            // caller passed.
            val command = Command(id, cmdSource, cmd, channel, if (cmdSource.contains("UYTKZ") || cmdSource.contains(
                    "SET_MOTOR_RESET"
                )) false else rePost, needCallback, canClear)
            cmdQueue.addLast(command)
        } catch (e: Exception) {
        }
    }

    fun setConnectCode(connectCode: Int) {
        this.connectCode = connectCode
    }

    fun setOnSeiReceived(onSeiReceived: Boolean) {
        this.onSeiReceived = onSeiReceived
    }

    fun startSendCmd() {
        cmdJob = MainScope().launch(
            Dispatchers.IO + CoroutineExceptionHandler { _, _ -> }
        ) {
            // One counter serves the whole loop and is reset only when a command is delivered or
            // abandoned.
            var reSendCount = 0
            while (true) {
                ensureActive()
                if (connectCode == 0
                    && synchronized(this@Cmd) { cmdQueue.isNotEmpty() } && onSeiReceived
                ) {
                    // a failed take or request drops the command without resetting the retry count
                    val command = try {
                        synchronized(this@Cmd) { cmdQueue.removeFirst() }
                    } catch (e: Exception) {
                        continue
                    }
                    val res = try {
                        XP2P.postCommandRequestSync(command.id, command.command, command.command.size, 2_000_000)
                    } catch (e: Exception) {
                        continue
                    }
                    // An empty or null reply to a rePost command puts it back at the head of the
                    // queue. With reSendCount going 0, 1, 2, 3, that allows at most four attempts
                    // before it is discarded.
                    if (command.rePost && res.isNullOrEmpty() && reSendCount < 3) {
                        reSendCount++
                        synchronized(this@Cmd) { cmdQueue.addFirst(command) }
                    } else {
                        reSendCount = 0
                        try {
                            if (command.needCallback && res?.isNotEmpty() == true)
                                // Callbacks run on a copy of the list, so one may register or
                                // unregister callbacks while replies are being delivered.
                                synchronized(callbackList) { callbackList.toList() }.forEach { it.commandRequest(command.id, res) }
                        } catch (e: Exception) {
                        }
                    }
                } else delay(100)
            }
        }
    }

    /**
     * Cancels the loop and discards any pending commands, but registered callbacks stay in place.
     */
    fun stopSendCmd() {
        cmdJob?.cancel()
        cmdJob = null
        synchronized(this) { cmdQueue.clear() }
    }

    /**
     * 取消回調
     */
    fun unregisterCallback(onCommandCallback: TencentIOT.OnCommandCallback) {
        callbackList.remove(onCommandCallback)
    }
}
