/*
 * Holds one album item's metadata. Thumbnail, userId and cloudAlbumName may be null, and a mutable
 * select flag is included.
 */
package com.bridarex.cloud.data

/**
 * Because select is a constructor property, equals and hashCode include it, so toggling it changes
 * equality.
 */
data class AlbumInfoData (
    val cloudId: String,
    val deviceId: String,
    val createTime: String,
    val dataTime: String,
    val dataType: Int,
    val secretName: String,
    val sourceType: Int,
    val status: Int,
    val type: Int,
    val url: String,
    val thumbnail:String?,
    val userId: String?,
    val yearMonth: String,
    val yearMonthDay: String,
    val mcdId: String,
    val marvellousId: String,
    val updateTime: String,
    val cloudAlbumName: String?,
    var select: Boolean=false
    )
