/*
 * Describes one directory by name and ids, with an optional DirAlbum list and nullable image and
 * video totals.
 */
package com.bridarex.cloud.data

data class DirInfo(
val cloudAlbum: List<DirAlbum>?,
val createTime: String,
val imgTotal: Int?,
val mcdId: String,
val name: String,
val updateTime: String?,
val userId: String,
val videoTotal: Int?
)
