/*
 * Album item record close to AlbumInfoData, but with a non-null thumbnail and an untyped mcdId.
 */
package com.bridarex.cloud.data

/**
 * deviceId and userId default to empty strings when omitted, and only updateTime may be null.
 */
data class CloudAlbum(
    val cloudId: String,
    val createTime: String,
    val dataTime: String,
    val dataType: Int,
    val deviceId: String="",
    val marvellousId: String,
    val mcdId: Any,
    val secretName: String,
    val sourceType: Int,
    val status: Int,
    val thumbnail: String,
    val type: Int,
    val updateTime: String?,
    val url: String,
    val userId: String="",
    val yearMonth: String,
    val yearMonthDay: String
)
