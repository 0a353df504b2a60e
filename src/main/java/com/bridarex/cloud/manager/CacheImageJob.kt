/*
 * Finds or builds a locally cached copy of a cloud image: it reuses an existing plain file, else
 * an already downloaded encrypted copy, else downloads that copy from OSS first. The two
 * encrypted-copy paths hand off to OssFileUtils.encryptImage and leave onComplete to it; the hit,
 * failure and exception paths call their helpers on the main dispatcher.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.FileSizeUtil
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.oss.OssUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// 内部协程任务：下载 + 解密等业务逻辑
suspend fun cacheImageJob(
    userId: String?,
    imageUrl: String,
    deviceId: String?,
    date: String,
    secretName: String,
    retryTime: Int,
    onComplete: (String) -> Unit
) {
    try {
        // The uid fallback shapes the path only; encryptImage still receives the original userId.
        val realUserId = userId ?: AccountHelper.getUserUid(Utils.getApp())
        val fileName = imageUrl.split("/").last()
        val dir =
            "${OssFileUtils.getCacheRootPath()}/cloud/$realUserId/$deviceId/$date"
        FileUtils.createOrExistsDir(dir)

        val imagePath = "$dir/$fileName"
        // Every ".jpg" is replaced, so "a/b.jpg" gives "b_encrypt.jpg"; a name without ".jpg"
        // makes encryptPath equal imagePath.
        val encryptPath = "$dir/${fileName.replace(".jpg", "_encrypt.jpg")}"

        // 本地图存在直接返回
        if (FileUtils.isFileExists(imagePath)) {
            val size = FileSizeUtil.getFileSize(imagePath, 1).toDouble()
            // Sizes of 1.0 or less are deleted as broken and the lookup falls through.
            if (size <= 1.0) FileUtils.delete(imagePath)
            else {
                withContext(Dispatchers.Main) {
                    cacheImageComplete(onComplete, imagePath)
                }
                return
            }
        }

        // 加密图存在则解密
        if (FileUtils.isFileExists(encryptPath)) {
            OssFileUtils.encryptImage(
                imageUrl,
                userId,
                date,
                encryptPath,
                imagePath,
                secretName,
                deviceId,
                retryTime,
                onComplete
            )
            return
        }


        // 加密图不存在，下载
        val result = suspendCancellableCoroutine<String?> { continuation ->
            OssUtils.downFromOSS(imageUrl, encryptPath) { continuation.resume(it) }
        }

        if (!result.isNullOrEmpty()) {
            // 下载成功后解密
            OssFileUtils.encryptImage(
                imageUrl,
                userId,
                date,
                encryptPath,
                imagePath,
                secretName,
                deviceId,
                retryTime,
                onComplete
            )
        } else {
            withContext(Dispatchers.Main) {
                cacheImageDownloadFailed(onComplete)
            }
        }

    } catch (e: Exception) {
        LogUtils2.debugTagged("OssFileUtils", "cacheImage error: ${e.message}")
        withContext(Dispatchers.Main) {
            cacheImageError(onComplete)
        }
    }
}
