/*
 * Deletes a record's cached media file and its thumbnail, building the path the same way as the
 * video cache helpers.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils

/**
 * 清除缓存（图片 + 视频 + 封面）
 */
suspend fun clearCache(url: String, userId: String?, deviceId: String?, date: String) {
    val fileName = url.split("/")
    val realUserId = userId ?: AccountHelper.getUserUid(Utils.getApp())
    val realDeviceId = if (deviceId.isNullOrEmpty()) realUserId else deviceId
    val dir =
        "${OssFileUtils.cacheRootPath}/cloud/$realUserId/$realDeviceId/$date"
    val cacheFilePath = "$dir/${fileName.last()}"
    // "a.jpg" and "a.mp4" both map to "a_thumb.jpg"; with neither extension the path stays
    // unchanged.
    val covertPath = cacheFilePath.replace(
        if (cacheFilePath.contains(".jpg")) ".jpg" else ".mp4",
        "_thumb.jpg"
    )

    FileUtils.delete(cacheFilePath)
    FileUtils.delete(covertPath)
}
