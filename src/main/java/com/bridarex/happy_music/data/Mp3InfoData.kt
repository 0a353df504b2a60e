/*
 * Carries one player snapshot: REQUEST_CMD, play_id, current and full seconds, name, state,
 * album_id, MusicState and six slots Music0 to Music5.
 */
package com.bridarex.happy_music.data

/**
 * Only REQUEST_CMD, play_id, mp3_current_sec and mp3_full_sec are non-null; every other field may
 * be null.
 */
data class Mp3InfoData(
    val REQUEST_CMD: String,
    val album_id: String?,
    val mp3_current_sec: Int,
    val mp3_full_sec: Int,
    val mp3_name: String?,
    val mp3_state: Int?,
     val play_id: String,
    val Music0: String?,
    val Music1: String?,
    val Music2: String?,
    val Music3: String?,
    val Music4: String?,
    val Music5: String?,
    val MusicState: String?
)
