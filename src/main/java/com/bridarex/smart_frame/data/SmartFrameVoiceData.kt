/*
 * One voice entry; every field is non-null, with collect and duration held as integers.
 */
package com.bridarex.smart_frame.data

data class SmartFrameVoiceData(
    val collect: Int,
    val duration: Int,
    val deviceId: String,
    val fileMd5: String,
    val id: String,
    val status: String,
    val type: String,
    val uploadTime: String,
    val voice: String
)
