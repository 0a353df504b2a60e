/*
 * Pairs a list of MusicDataInfo entries with an integer is_success value.
 */
package com.bridarex.happy_music.data

data class AlbumData(
    val data: List<MusicDataInfo>,
    val is_success: Int
)
