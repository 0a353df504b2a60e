/*
 * Groups a list of AlbumInfoData entries under one integer index.
 */
package com.bridarex.cloud.data

data class DayAlbum(
val index: Int,
val info: List<AlbumInfoData>
)
