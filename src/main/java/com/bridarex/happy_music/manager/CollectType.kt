package com.bridarex.happy_music.manager

/** What a music-box collection holds: songs or albums, under the type the collect requests carry. */
enum class CollectType(val type: String) {
    Song("1"),
    Album("2")
}
