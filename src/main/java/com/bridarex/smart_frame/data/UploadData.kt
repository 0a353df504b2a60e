/*
 * Record whose id, isClick, isShow, sort and uploadTime default to null, so construction may omit
 * them.
 */
package com.bridarex.smart_frame.data

data class UploadData(
    val deviceId: String,
    val fileMd5: String,
    val id: Int? = null,
    val img: String,
    val isClick: Int? = null,
    val isPick: Int,
    val isShow: Int? = null,
    val rotate: Int,
    val sort: Int? = null,
    var isAmazing: Int = 0,
    val uploadTime: String? = null
)
