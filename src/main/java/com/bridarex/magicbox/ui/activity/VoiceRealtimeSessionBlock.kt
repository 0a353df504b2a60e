/*
 * Requests a realtime voice session, connects the WebSocket to the URL it returns, then runs
 * voiceRealtimeOpenBlock on the main thread.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMain
import response.ResponseChecker

/** @brief 创建语音实时会话并连接 WebSocket。 */
internal suspend fun MagicBoxVoiceToImageActivity.voiceRealtimeSessionBlock() {
            val response = MagicBoxHttpUtils.createVoiceRealtimeSession()
            // Null or failed responses end here silently.
            if (response != null && ResponseChecker.isSuccess(response)) {
                connectVoiceWebSocket(response.data.wsUrl)
                withMain {
                    voiceRealtimeOpenBlock()
                }
            }
        }
