/*
 * Declares what a peer-to-peer device backend must provide: service start and stop, commands and
 * their callbacks, primary and second live streams, speech, recording, file playback and download,
 * snapshots and muting. Calls that render take a TencentMonitor, which may be null for streams and
 * file playback.
 */
package com.bridarex.tencent_iot.stream

import android.content.Context
import android.media.MediaScannerConnection
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.view.TencentMonitor

abstract class Xp2pImpl {

    /**
     * The quality callback receives an Int code from the implementation.
     */
    abstract fun startService(
        context: Context,
        appId: String,
        deviceId: String,
        productId: String,
        region: String,
        quality: (code: Int) -> Unit
    )

    /**
     * Overrides inherit these default flag values, because Kotlin does not let an override declare
     * its own defaults.
     */
    abstract fun sendCmdSync(
        cmd: String?, value: String?,
        deviceId: String?, channel: Int,
        isEncrypt: Boolean = true,
        needResponse: Boolean = true,
        logResponse: Boolean = false
    )

    abstract fun snapShot(
        monitor: TencentMonitor, url: String,
        listener: MediaScannerConnection.OnScanCompletedListener
    )

    abstract fun startStream(
        monitor: TencentMonitor?,
        quality: String,
        channel: Int,
        isMuted: Boolean
    )

    abstract fun startSecondStream(
        monitor: TencentMonitor?,
        quality: String,
        channel: Int,
        isMuted: Boolean
    )

    abstract fun stopStream()

    abstract fun stopSecondStream()

    abstract fun registerCallback(callback: TencentIOT.OnCommandCallback)
    abstract fun unregisterCallback(callback: TencentIOT.OnCommandCallback)

    abstract fun startSpeech(
        context: Context,
        deviceId: String, channel: Int
    )

    abstract fun stopSpeech(deviceId: String)

    /**
     * Both recording calls report their outcome as an Int code, and its meaning is left to the
     * implementation.
     */
    abstract fun startRecord(filePath: String): Int

    abstract fun stopRecord(): Int

    abstract fun playFile(
        monitor: TencentMonitor?,
        channel: Int, offset: Long, init: Int, isMuted: Boolean,
        fileName: String? = null
    )

    abstract fun startFile(
        deviceId: String?, fileName: String?,
        listener: (error: String, total: Int) -> Unit
    )

    abstract fun stopFile(url: String?)

    abstract fun stopService(productId: String)

    abstract fun setSound(isMuted: Boolean)
}
