/*
 * Describes one album item within a DirInfo; only secretName, status and thumbnail are non-null,
 * so every other field must be null-checked before use.
 */
package com.bridarex.cloud.data

data class DirAlbum(
val cloudId: String?,
val createTime: String?,
val dataTime: String?,
val dataType: Int?,
val deviceId: String?,
val marvellousId: String?,
val mcdId: String?,
val secretName: String,
val sourceType: Int?,
val status: Int,
val thumbnail: String,
val type: Int?,
val updateTime: String?,
val url: String?,
val userId: String?,
val yearMonth: String?,
val yearMonthDay: String?
)
