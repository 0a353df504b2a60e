/*
 * Wraps a SongDataInfo payload with an integer is_success status.
 */
package com.bridarex.happy_music.data

data class SongData(
        val data: SongDataInfo,
        val is_success: Int
)
