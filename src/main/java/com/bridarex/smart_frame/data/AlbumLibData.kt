/*
 * Wraps one page of album library results with an integer success flag.
 */
package com.bridarex.smart_frame.data

data class AlbumLibData(
    val data: AlbumLibPageData,
    val is_success: Int
)
