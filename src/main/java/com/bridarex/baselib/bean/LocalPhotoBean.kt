package com.bridarex.baselib.bean

/**
 * @description 本地相册实体类
 */
data class LocalPhotoBean(
    var timestamp: Long = 0,
    var imgUrl: String = "",
    var videoTotalTime: String = "",
    var createTimeDay: String = "",
    var isItemSelected: Boolean = false
)
