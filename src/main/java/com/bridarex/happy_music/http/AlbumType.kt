package com.bridarex.happy_music.http

/**
 * Kind of a music-box album: MUSIC and FREE play at once, VIP needs the VIP service, COLLECT is the
 * user's collected songs.
 */
enum class AlbumType {
    MUSIC,
    FREE,
    VIP,
    COLLECT
}
