/*
 * One album image entry; isPick alone is a var and can change in place.
 */
package com.bridarex.smart_frame.data

data class SmartFrameAlbumData(
    val deviceId: String?,
    val fileMd5: String,
    val id: String,
    val img: String,
    val isShow: Int,
    val rotate: Int,
    val sort: Int?,
    var isPick: Int,
    val isClick: Any,
    val uploadTime: String
)
