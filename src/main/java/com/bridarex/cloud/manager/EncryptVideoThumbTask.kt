/*
 * Uploads an encrypted video and its encrypted thumbnail through OssUtils under a per-user album
 * path, on the caller's dispatcher, and runs only the callbacks on Main. Success requires both
 * returned URLs to be non-empty; otherwise the cached video and plain thumbnail are deleted before
 * the failure callback. The encrypted thumbnail is deleted in both branches after the callback.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.oss.OssUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

suspend fun encryptVideoThumbTask(
    cachePath: String,
    cacheThumbEncryptPath: String,
    userId: String,
    cacheThumbPath: String,
    onSuccess: (String, String, String) -> Unit,
    onFailed: () -> Unit
) {
    val videoKey = cachePath.substringAfterLast("/")
    // The remote thumbnail name drops _encrypt, so x_encrypt.jpg is stored as x.jpg.
    val thumbKey = cacheThumbEncryptPath.substringAfterLast("/").replace("_encrypt", "")
    val videoRemote = String.format(Locale.getDefault(), "cloud/BabyCam/%s/Album/%s", userId, videoKey)
    val thumbRemote = String.format(Locale.getDefault(), "cloud/BabyCam/%s/Album/%s", userId, thumbKey)
    val videoUrl = OssUtils.uploadAndGetUrl(File(cachePath), videoRemote)
    val thumbUrl = OssUtils.uploadAndGetUrl(File(cacheThumbEncryptPath), thumbRemote)
    if (!videoUrl.isNullOrEmpty() && !thumbUrl.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            onSuccess(videoRemote, cachePath, cacheThumbEncryptPath)
        }
    } else {
        FileUtils.delete(cachePath)
        FileUtils.delete(cacheThumbPath)
        withContext(Dispatchers.Main) {
            encryptVideoThumbFailed(onFailed)
        }
    }
    FileUtils.delete(cacheThumbEncryptPath)
}
