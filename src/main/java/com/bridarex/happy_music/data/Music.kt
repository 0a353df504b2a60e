/*
 * Pairs a list of MusicData items with an integer is_success status value.
 */
package com.bridarex.happy_music.data

data class Music(
    val data: List<MusicData>,
    val is_success: Int
)
