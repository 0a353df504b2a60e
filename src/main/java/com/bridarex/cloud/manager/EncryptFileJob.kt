/*
 * Encrypts one capture by choosing the image or video routine on OssFileUtils.instance. If either
 * routine throws, onFailed is called on the main thread.
 */
package com.bridarex.cloud.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加密文件（独立方法）
 */
internal suspend fun encryptFileJob(
        video: String?, userId: String, date: String,
        path: String, onSuccess: (String, String, String) -> Unit,
        onFailed: () -> Unit
) {
    try {
        // A null or empty video selects the image branch, which reads path; the video branch
        // ignores path.
        if (video.isNullOrEmpty()) {
            OssFileUtils.encryptImageStatic(OssFileUtils.instance, userId, date, path, onSuccess, onFailed)
        } else {
            OssFileUtils.encryptVideoStatic(OssFileUtils.instance, userId, date, video, onSuccess, onFailed)
        }
    } catch (e: Exception) {
        "encryptFile error:[${e.message}]"
        // Switches to Dispatchers.Main so onFailed runs on the main thread.
        withContext(Dispatchers.Main) { onFailed() }
    }
}
