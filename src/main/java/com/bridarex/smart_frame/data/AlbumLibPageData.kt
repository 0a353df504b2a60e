/*
 * Holds one page of album rows with page number, page size, total count, code and message.
 */
package com.bridarex.smart_frame.data

data class AlbumLibPageData(
    val code: Int,
    val msg: String,
    val pageNum: Int,
    val pageSize: Int,
    val rows: List<SmartFrameAlbumData>,
    val total: Int
)
