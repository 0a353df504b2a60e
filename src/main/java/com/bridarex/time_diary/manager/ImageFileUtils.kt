/*
 * Fetches an image into a cache directory and, when given a positive numeric key name, decrypts
 * it, reporting a local path or an empty string through onComplete. downloadAndDecrypt checks for
 * a decrypted file first, then an encrypted one, and only downloads on the IO dispatcher when
 * neither exists. On failure, decryptImage deletes both files and calls downloadAndDecrypt again
 * with a higher retry count. Download jobs are collected in jobs so that cancelAll can cancel them
 * together.
 */
package com.bridarex.time_diary.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.oss.OssUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ImageFileUtils {
    fun downloadAndDecrypt(
        cachePath: String,
        imageUrl: String,
        secretName: String,
        deviceId: String,
        retryTime: Int,
        onComplete: (imgPath: String) -> Unit
    ) {
        // 1. 拼接文件名
        // 例如 imageUrl="path/xxx.jpg"，则 name="xxx.jpg", encryptedName="xxx_encrypt.jpg"
        FileUtils.h(cachePath)

        val name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length)
        // A name without ".jpg" gets "_encrypt" appended so the two paths stay distinct.
        val encryptedName =
            if (name.contains(".jpg")) name.replace(".jpg", "_encrypt.jpg") else name + "_encrypt"

        val decryptedPath = cachePath + "/" + name
        val encryptedPath = cachePath + "/" + encryptedName

        if (FileUtils.G(decryptedPath)) {
            // Cache hits call back synchronously on the caller's thread, not on a coroutine.
            onComplete(decryptedPath)
            return
        }
        if (FileUtils.G(encryptedPath)) {
            // An empty key name, or one that is zero or negative, means the file is used exactly
            // as downloaded.
            if (secretName.isNotEmpty() && secretName.toInt() > 0) {
                decryptImage(
                    cachePath,
                    imageUrl,
                    encryptedPath,
                    decryptedPath,
                    secretName,
                    deviceId,
                    retryTime,
                    onComplete
                )
            } else {
                onComplete(encryptedPath)
            }
            return
        }

        val job = MainScope().launch(Dispatchers.IO) {
            OssUtils.downFromOSS(imageUrl, encryptedPath) { result ->
                if (result.isNullOrEmpty()) {
                    onComplete("")
                } else {
                    if (secretName.isNotEmpty() && secretName.toInt() > 0) {
                        decryptImage(
                            cachePath,
                            imageUrl,
                            encryptedPath,
                            decryptedPath,
                            secretName,
                            deviceId,
                            retryTime,
                            onComplete
                        )
                    } else {
                        onComplete(encryptedPath)
                    }
                }
            }
        }
        synchronized(jobs) {
            jobs.add(job)
        }
    }

    /**
     * Synchronized on the instance, so decryptions through one ImageFileUtils run one at a time.
     */
    @Synchronized
    private fun decryptImage(
        cachePath: String,
        url: String,
        encryptedPath: String,
        decryptedPath: String,
        currentSecretKey: String,
        deviceId: String,
        retryCount: Int,
        onComplete: (imgPath: String) -> Unit
    ) {
        val fileKey =
            ImageDecrypt.decryptFile(encryptedPath, decryptedPath, currentSecretKey.toInt(), deviceId.toByteArray())
        // Zero means success; the encrypted copy is removed once the decrypted file exists.
        if (fileKey == 0) {
            LogUtils2.debugTagged("Image_Decrypt", "图片解密成功 = $decryptedPath")
            FileUtils.l(encryptedPath)
            onComplete(decryptedPath)
        } else {
            LogUtils2.debugTagged("Image_Decrypt", "图片解密失败 = $fileKey")
            FileUtils.l(encryptedPath)
            FileUtils.l(decryptedPath)
            // Starting from 0, failures at counts 0 to 4 re-download, giving at most five retries
            // before "" is reported.
            if (retryCount < 5) {
                downloadAndDecrypt(
                    cachePath,
                    url,
                    currentSecretKey,
                    deviceId,
                    retryCount + 1,
                    onComplete
                )
            } else {
                onComplete("")
            }
        }
    }

    /**
     * Jobs accumulate here until cancelAll empties the list.
     */
    private val jobs = ArrayList<Job>()

    fun cancelAll() {
        synchronized(jobs) {
            for (job in jobs) {
                job.cancel()
            }
            jobs.clear()
        }
    }
}
