package com.bridarex.smart_frame.utils

import android.content.Context
import com.google.gson.Gson
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.DeviceDataInfo

/**
 * Writes the frame's commands: one JSON text in UTF-8, {"cmd", "msg_id", "app_id", "mac", "data"},
 * where data holds the attributes a setting changes under the names of DeviceDataInfo. The frame
 * answers in the same form (see SmartFrameApp.handleStatusCmd).
 */
object CommandEncoder {

    /** A command with no setting (SYS, UPDATE_IMAGES) under the given message number. */
    fun encode(context: Context, type: CmdType, sequence: Int): ByteArray =
        toBytes(type, sequence, SmartFrameApp.deviceMac, emptyMap())

    /** A command for the frame of this MAC, with the setting its type changes. */
    fun encodeCommand(
        context: Context,
        type: CmdType,
        mac: String,
        interval: Int = 1,
        voiceValidityMinutes: Int = 0,
        enableOnline: Boolean = true
    ): ByteArray = toBytes(type, SmartFrameApp.sequence, mac, changes(type, interval, enableOnline))

    /** The frame's attributes as they are once the command is applied. */
    fun buildDeviceInfo(
        info: DeviceDataInfo,
        type: CmdType,
        interval: Int,
        voiceValidityMinutes: Int,
        enableOnline: Boolean
    ): DeviceDataInfo {
        val updated = info.copy()
        changes(type, interval, enableOnline).forEach { (key, value) ->
            when (key) {
                "wakeup_interval" -> updated.wakeup_interval = value
                "voice_validity" -> updated.voice_validity = value
                "speaker_volume" -> updated.speaker_volume = value
                "images_auto" -> updated.images_auto = value
            }
        }
        return updated
    }

    private fun changes(type: CmdType, interval: Int, online: Boolean): Map<String, String> =
        when (type) {
            CmdType.INTERVAL -> mapOf("wakeup_interval" to interval.toString())
            // Every caller hands a setting's number (hours, volume) in interval.
            CmdType.VOICE_VALIDITY -> mapOf("voice_validity" to interval.toString())
            CmdType.VOL -> mapOf("speaker_volume" to interval.toString())
            CmdType.IMAGES_AUTO -> mapOf("images_auto" to if (online) "1" else "0")
            else -> emptyMap()
        }

    private fun toBytes(type: CmdType, sequence: Int, mac: String, data: Map<String, String>): ByteArray =
        Gson().toJson(
            mapOf(
                "cmd" to type.cmd,
                "msg_id" to sequence.toString(),
                "app_id" to SmartFrameApp.androidId,
                "mac" to mac,
                "data" to data
            )
        ).toByteArray(Charsets.UTF_8)
}
