/*
 * Wraps a list of SmartFrameAlbumData entries with an integer is_success flag.
 */
package com.bridarex.smart_frame.data

data class SmartFrameAlbum(
    val `data`: List<SmartFrameAlbumData>,
    val is_success: Int
)
