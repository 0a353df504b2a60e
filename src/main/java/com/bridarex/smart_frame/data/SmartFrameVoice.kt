/*
 * Wraps a list of SmartFrameVoiceData entries together with an is_success integer.
 */
package com.bridarex.smart_frame.data

data class SmartFrameVoice(
    val data: List<SmartFrameVoiceData>,
    val is_success: Int
)
