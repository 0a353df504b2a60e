/*
 * Uploads an already encrypted image and its thumbnail under the user's album folder. It reports
 * the outcome on the main thread, then deletes both encrypted cache files.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.oss.OssUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

private suspend fun performEncryptImageCached(
    cacheEncryptPath: String,
    cacheThumbEncryptPath: String,
    userId: String,
    cachePath: String,
    cacheThumbPath: String,
    onSuccess: (String, String, String) -> Unit,
    onFailed: () -> Unit,
) {
    // Removes every "_encrypt" from the name, so a_encrypt.jpg is uploaded as a.jpg.
    val fileEncryptName = File(cacheEncryptPath).name.replace("_encrypt", "")
    val thumbFileEncryptName = File(cacheThumbEncryptPath).name.replace("_encrypt", "")

    val fileRemotePath = String.format(Locale.getDefault(), "cloud/BabyCam/%s/Album/%s", userId, fileEncryptName)
    val thumbFileRemotePath = String.format(Locale.getDefault(), "cloud/BabyCam/%s/Album/%s", userId, thumbFileEncryptName)

    val remotePath = OssUtils.uploadAndGetUrl(File(cacheEncryptPath), fileRemotePath)
    val thumbRemotePath = OssUtils.uploadAndGetUrl(File(cacheThumbEncryptPath), thumbFileRemotePath)

    // Both uploads must succeed; if either fails, the plain cache copies are also deleted.
    if (remotePath.isNullOrEmpty() || thumbRemotePath.isNullOrEmpty()) {
        FileUtils.delete(cachePath)
        FileUtils.delete(cacheThumbPath)
        withContext(Dispatchers.Main) { onFailed() }
    } else {
        withContext(Dispatchers.Main) {
            // Passes the object key built above, not the URL returned by the upload.
            onSuccess(fileRemotePath, cacheEncryptPath, cacheThumbEncryptPath)
        }
    }
    // Runs on both branches, after the callback has returned.
    FileUtils.delete(cacheEncryptPath)
    FileUtils.delete(cacheThumbEncryptPath)
}
