/*
 * Builds the query strings sent to a device for a live stream, a playback range, a file download,
 * a user-defined command and the speech status. Arguments are interpolated as given, with no
 * encoding.
 */
package com.bridarex.tencent_iot.stream

object StreamUtils {
    fun getFile(
        fileName: String,
        channel: Int = 0,
        offset: Int = 0
    ) = "ipc.flv?action=download&channel=${channel}&file_name=${fileName}&offset=$offset"

    fun getCmd(channel: Int, sendMsg: String, phone: String) =
        "action=user_define&channel=$channel&cmd=$sendMsg,$phone".toByteArray()

    fun getPlayback(
        channel: Int, startTime: Long, endTime: Int,
        userArgs: String? = null
    ): String {
        var args = ""
        // The user_args pair is added only for a non-null, non-empty value; otherwise the string
        // ends at end_time.
        if (!userArgs.isNullOrEmpty()) {
            args = "&user_args=$userArgs"
        }
        return "ipc.flv?action=playback&channel=${channel}&start_time=$startTime&end_time=$endTime$args"
    }

    fun getStream(
        channel: Int,
        quality: String,
        deviceId: String
    ) = "ipc.flv?action=live&channel=${channel}&quality=${quality}&user_args=${deviceId}"

    fun getSpeech(channel: Int) =
        "action=inner_define&channel=${channel}&cmd=get_device_st&type=voice&quality=super"
}
