package com.bridarex.smart_frame.utils

import android.net.Uri

/**
 * 相册实体类
 */
data class Album(
    val id: String,           // 相册 ID
    val albumName: String,    // 相册名称
    val coverUri: Uri,        // 封面图片 URI
    val imageCount: Int,      // 图片数量
    val images: List<Uri>     // 图片 URI 列表
)
