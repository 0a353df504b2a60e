/*
 * Checks whether a video from a URL is already cached under root/cloud/user/device/date and
 * returns its path, or null. A null or empty deviceId falls back to the user id, so both ids can
 * name the same folder.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.FileSizeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cacheVideoResultPath(
    videoUrl: String,
    userId: String?,
    deviceId: String?,
    date: String,
    onComplete: (String) -> Unit
): String? {
    val fileName = videoUrl.split("/")
    val realUserId = userId ?: AccountHelper.getUserUid(Utils.getApp())
    val realDeviceId = if (deviceId.isNullOrEmpty()) realUserId else deviceId
    val dir =
        "${OssFileUtils.cacheRootPath}/cloud/$realUserId/$realDeviceId/$date"
    FileUtils.createOrExistsDir(dir)
    val cachePath = "$dir/${fileName.last()}"
    if (FileUtils.isFileExists(cachePath)) {
        val size = FileSizeUtil.getFileSize(cachePath, 1).toDouble()
        // Files of 1.0 or less are deleted and treated as missing, so the caller downloads again.
        if (size > 1.0) {
            // 文件大小大于1时，直接返回
            withContext(Dispatchers.Main) {
                cacheVideoResultComplete(onComplete, cachePath)
            }
            return cachePath
        } else {
            //删除
            FileUtils.delete(cachePath)
        }
    }
    return null
}
