/*
 * Uploads an encrypted image and its encrypted thumbnail to object storage, then reports the
 * outcome on the main thread. Both uploads run on the caller's dispatcher, and only the callbacks
 * switch to Main. Success requires both returned URLs to be non-empty, and a failure also deletes
 * the plain cache files. In either case the encrypted local copies are deleted once the callback
 * returns.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.oss.OssUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performEncryptImageTask(
    cacheEncryptPath: String,
    cacheThumbEncryptPath: String,
    userId: String?,
    cachePath: String,
    cacheThumbPath: String,
    onSuccess: (String, String, String) -> Unit,
    onFailed: () -> Unit,
) {
    // Removes every "_encrypt" occurrence, so "a_encrypt.jpg" becomes "a.jpg", and the remote name
    // drops the marker.
    val cacheFileName = File(cacheEncryptPath).name.replace("_encrypt", "")
    val cacheThumbFileName = File(cacheThumbEncryptPath).name.replace("_encrypt", "")
    val ossPath =
        String.format(Locale.getDefault(), "cloud/BabyCam/%s/Album/%s", userId, cacheFileName)
    val ossThumbPath =
        String.format(
            Locale.getDefault(),
            "cloud/BabyCam/%s/Album/%s",
            userId,
            cacheThumbFileName,
        )
    val urlPathNew = OssUtils.uploadAndGetUrl(File(cacheEncryptPath), ossPath)
    val urlPathNewThumb = OssUtils.uploadAndGetUrl(File(cacheThumbEncryptPath), ossThumbPath)
    if (!urlPathNew.isNullOrEmpty() && !urlPathNewThumb.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            onSuccess(ossPath, cacheEncryptPath, cacheThumbEncryptPath)
        }
    } else {
        FileUtils.delete(cachePath)
        FileUtils.delete(cacheThumbPath)
        withContext(Dispatchers.Main) {
            onFailed()
        }
    }
    FileUtils.delete(cacheEncryptPath)
    FileUtils.delete(cacheThumbEncryptPath)
}
