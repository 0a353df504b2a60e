/*
 * Wraps one MusicDataInfo entry with an integer is_success status.
 */
package com.bridarex.happy_music.data

data class SongDataDetail(
        val data: MusicDataInfo,
        val is_success: Int
)
