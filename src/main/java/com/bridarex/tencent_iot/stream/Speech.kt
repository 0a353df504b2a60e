/*
 * Runs two-way voice talk for one device. startSpeech keeps the Player and starts only when
 * Service has set connectStatus to CONNECTED. It then asks the device for a speech channel over
 * XP2P, retrying on empty replies. If the device accepts, it opens the SDK send service and starts
 * microphone recording handed to the Player. stopSpeech cancels the request, stops recording and
 * the send service, and drops the Player.
 */
package com.bridarex.tencent_iot.stream

import android.content.Context
import android.media.AudioFormat
import com.alibaba.fastjson.JSON
import com.bridarex.tencent_iot.TencentIOT
import com.tencent.iot.video.link.entity.DeviceStatus
import com.tencent.iot.video.link.util.audio.AudioRecordUtil
import com.tencent.xnet.XP2P
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 语音对讲业务 */
class Speech {
	private var speechJob: Job? = null
	private var audioRecordUtil: AudioRecordUtil? = null

	private var player: Player? = null

	//语音的状态还是必须聚焦连接状态
	var connectStatus: Int = 0

	/**
	 * Blocking request that returns the device's reply text.
	 */
	private fun postSpeechCmd(id: String, bs: ByteArray) =
		XP2P.postCommandRequestSync(id, bs, bs.size, 2 * 1000 * 1000)

	/**
	 * Called on the main thread. The send service is opened for the channel before recording
	 * begins, and the Player gets the recorder and is enabled to speak.
	 */
	private fun runService(context: Context, id: String, channel: Int) {
		XP2P.runSendService(id, "channel=$channel", true)
		audioRecordUtil = AudioRecordUtil(
			context,
			id,
			SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
		).apply {
			start()
			player?.setAudioRecordUtil(this)
		}
		player?.setSpeakAble(true)
	}

	/** 开始语音对讲 */
	fun startSpeech(player: Player, context: Context, id: String, channel: Int) {
		// The Player is kept even when not connected, before the early return.
		this.player = player
		if (connectStatus != TencentIOT.CONNECTED) {
			return
		}
		// Any earlier attempt and recorder are stopped before a new request starts.
		speechJob?.cancel()
		audioRecordUtil?.stop()
		audioRecordUtil = null
		speechJob =
			GlobalScope.launch(Dispatchers.Default +
					CoroutineExceptionHandler { coroutineContext, throwable -> }) {
				val speechCmd = StreamUtils.getSpeech(channel).toByteArray()
				// retry until the device answers the speech command
				var repStatus = ""
				var times = 0
				// An empty reply counts as a failed attempt. With RETRY_TIMES = 4, at most four
				// requests go out, each failure followed by a 100 ms wait. ensureActive lets
				// stopSpeech end the loop between attempts.
				while (times < RETRY_TIMES) {
					ensureActive()
					repStatus = postSpeechCmd(id, speechCmd)
					if (repStatus.isNullOrEmpty()) {
						times++
						delay(100.toDuration(DurationUnit.MILLISECONDS))
					} else {
						break
					}
				}
				"startSpeech...repStatus=$repStatus".logI(tag = "Speech")
				withContext(Dispatchers.Main) {
					// Recording starts only for a one-element reply whose status is 0; a null
					// parse result or any other reply starts nothing.
					JSON.parseArray(repStatus, DeviceStatus::class.java)?.run {
						if (size == 1 && get(0).status == 0) {
							runService(context, id, channel)
						}
					}
				}
			}
	}

	/** 关闭语音对讲 */
	fun stopSpeech(id: String) {
		// Nothing to stop when no request job and no recorder exist.
		if (speechJob == null && audioRecordUtil == null) {
			return
		}
		// Cancelled first, so a pending request does not go on to start recording.
		speechJob?.cancel()
		player?.setSpeakAble(false)
		audioRecordUtil?.stop()
		XP2P.stopSendService(
			id, null
		)
		audioRecordUtil = null
		speechJob = null
		player = null
	}

	private companion object {
		const val RETRY_TIMES = 4
		const val SAMPLE_RATE = 16000
	}
}
