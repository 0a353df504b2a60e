/*
 * Holds one record of named device settings as read-only strings, and gets value equality and
 * copying from being a data class.
 */
package com.bridarex.happy_music.data

/**
 * Every property defaults to an empty string, so an instance can be built with any subset of named
 * arguments, and copy() replaces chosen settings while keeping the rest.
 */
data class AiModeData(
    val APPEASE: String = "",
    val BE: String = "",
    val BLOCK: String = "",
    val BLOCK_CD: String = "",
    val BLOCK_MODE: String = "",
    val BLOCK_SENSE: String = "",
    val BLOCK_TYPE: String = "",
    val CRYDET_TIME: String = "",
    val CRY_APPEASE: String = "",
    val CRY_DETECT_SENSE: String = "",
    val CurAIMode: String = "",
    val DEVID: String = "",
    val FENCE: String = "",
    val FENCEDET_SENSE: String = "",
    val FENCEDET_TIME: String = "",
    val FENCE_ACTIVITY: String = "",
    val FENCE_DISPLAY: String = "",
    val MOS_ENABLE: String = "",
    val MOS_SET: String = "",
    val MOVING_NOTIFY: String = "",
    val MUSIC_APPEASING: String = "",
    val PT: String = "",
    val REQUEST_CMD: String = "",
    val SLEEP_TRACKING: String = "",
    val SLEEP_TRACK_SENSE: String = ""
)
