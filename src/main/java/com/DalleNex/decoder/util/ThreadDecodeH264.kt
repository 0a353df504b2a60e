/*
 * Decodes H.264 frames on a background coroutine. Callers push frames with enqueue, and a worker
 * loop takes them one at a time from a blocking queue and feeds a MediaCodecDecoder that renders
 * to the TextureView's surface. The decoder is created lazily from the first matching frame.
 * stop() sets a volatile flag, releases the decoder and wakes the worker so it can exit.
 */
package com.DalleNex.decoder.util

import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import codec.VideoFormatHelper
import java.util.concurrent.LinkedBlockingDeque

class ThreadDecodeH264(private val textureView: TextureView?, width: Int, height: Int) {

    private val frameQueue = LinkedBlockingDeque<ByteArray>()
    private var decoder: MediaCodecDecoder? = null
    private val format = VideoFormatHelper.createFormat(width, height, true)
    private var decodeJob: Job? = null
    /**
     * Written by stop() on the caller's thread and read by the worker loop.
     */
    @Volatile
    private var stopped = false

    init {
        decodeJob = MainScope().launch(Dispatchers.Default + DecodeExceptionHandler()) {
            while (!stopped) {
                val frame = frameQueue.take()
                decodeFrame(frame)
            }
            releaseDecoder()
        }
    }

    fun enqueue(videoData: ByteArray) {
        frameQueue.put(videoData)
    }

    companion object


    /**
     * Synchronized with releaseDecoder so stop() cannot release the decoder in the middle of a
     * frame. Frames that arrive before the first matching frame are dropped, and with no
     * TextureView the decoder is stored without being started.
     */
    @Synchronized
    private fun decodeFrame(bs: ByteArray) {
        if (stopped) return
        // The decoder is created once the first SPS frame (NAL type 7) arrives
        if (decoder == null && ((bs[4].toInt() and 0x0F)) == 7) {
            val newDecoder = MediaCodecDecoder()
            textureView?.also {
                newDecoder.start(format, Surface(it.surfaceTexture), true)
            }
            val s = if (newDecoder.isRunning) "成功" else "失败"
            "初始化解码器:$s"
            decoder = newDecoder
        }
        decoder?.decodeFrame(bs)
    }

    @Synchronized
    private fun releaseDecoder() {
        decoder?.stop()
        decoder = null
    }

    fun stop() {
        stopped = true
        releaseDecoder()
        decodeJob?.cancel()
        decoder?.stop()
        frameQueue.clear()
        // An empty frame wakes a worker parked in take() so the loop can exit
        frameQueue.put(ByteArray(0))
    }
}
