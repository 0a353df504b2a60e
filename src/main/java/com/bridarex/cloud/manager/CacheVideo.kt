/*
 * Returns a cached video path if one is valid, otherwise downloads the file from OSS into the same
 * path layout and reports it on the main dispatcher.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.oss.OssUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 从 OSS 下载视频并缓存
 */
suspend fun cacheVideo(
    onComplete: (String) -> Unit, // 成功回调，返回视频文件路径
    videoUrl: String,
    userId: String?,
    deviceId: String?,
    date: String
) {
    val cacheResult = withContext(Dispatchers.IO) {
        // The empty lambda makes the helper's main-thread callback a no-op; a hit is reported
        // below on the caller's context instead.
        cacheVideoResultPath(videoUrl, userId, deviceId, date) { }
    }
    if (cacheResult != null) {
        // 如果已经有缓存文件，直接返回
        onComplete.invoke(cacheResult)
    } else {
        val fileName = videoUrl.split("/")
        val realUserId = userId ?: AccountHelper.getUserUid(Utils.getApp())
        val realDeviceId = if (deviceId.isNullOrEmpty()) realUserId else deviceId
        val cacheFilePath =
            "${OssFileUtils.cacheRootPath}/cloud/$realUserId/$realDeviceId/$date/${fileName.last()}"
        OssUtils.downFromOSS(videoUrl, cacheFilePath) {
            OssFileUtils.scope.launch(Dispatchers.Main) {
                cacheVideoComplete(onComplete, it)
            }
        }
    }
}
