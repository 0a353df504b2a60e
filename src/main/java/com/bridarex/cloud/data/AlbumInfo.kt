/*
 * Groups AlbumInfoData items under one date; select is mutable and starts false.
 */
package com.bridarex.cloud.data

data class AlbumInfo(
    val date: String,
    val info: List<AlbumInfoData>,
    val title: Any,
    var select: Boolean = false
)
