/*
 * Holds one image or video entry with its storage paths and owner IDs, plus mutable flags for
 * whether it is local, whether it is selected, and its cloud URL.
 */
package com.bridarex.cloud.data

/**
 * The fields typed Any must be checked or cast before use, and cloudUrl has no default, so every
 * constructor call must supply it.
 */
data class MarvellousInfoData(
    val babyId: String,
    val cloudImg: Int = 0,
    val cloudVideo: Int = 0,
    val createSortTime: Any,
    val createTime: String,
    val createUser: Any,
    val deviceId: String,
    val eventTime: Any,
    val eventTimeTemp: Any,
    val img: String,
    val permissionStatus: Any,
    var praiseAnalysis: Any,
    val secretName: String,
    val status: Any,
    val thumbnail: String,
    val uploadTime: Any,
    val userId: String?,
    val video: String?,
    var isLocalAlbum: Boolean = false,
    var select: Boolean = false,
    var cloudUrl: String?
)
