/*
 * Caches OSS objects (head images, encrypted images, videos) in folders under cacheRootPath named
 * after segments of the object key, and prepares local images and video thumbnails for upload.
 * Each cache entry point first derives a local path from the key, reuses a file already there, and
 * otherwise downloads it with OssUtils.downFromOSS. Results go back through callbacks, mostly
 * dispatched on Main, and an empty string means failure. Images with a numeric secret are
 * decrypted after download; a failed decryption deletes its files and calls cacheImage again with
 * a higher retry count. All work runs in one shared scope, and jobs passed to trackJob can be
 * cancelled together with cancelAllJobs.
 */
package com.bridarex.cloud.manager

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.oss.OssUtils
import app.config.AppConstants
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * OSS 文件服务类
 * 提供缓存、下载、加密和解密 OSS 文件的功能
 */
object OssFileUtils {
    /**
     * 缓存根目录
     */
    val cacheRootPath: String = AppConstants.cacheDir

    /**
     * 协程作用域，用于管理后台异步任务
     * 
     * 使用 SupervisorJob，这样单个子任务的失败不会影响其他子任务
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 跟踪的协程任务列表，用于统一管理和取消
     */
    private val activeJobs = mutableListOf<Job>()

    /**
     * 清理已完成的任务并添加新任务到跟踪列表
     */
    private fun trackJob(job: Job) {
        // The lock is needed because trackJob can be called from the caller's thread and, during
        // decryption retries, from IO threads.
        synchronized(activeJobs) {
            // Finished jobs are dropped on each call so that the list does not grow with every
            // request.
            activeJobs.removeAll { !it.isActive }
            activeJobs.add(job)
        }
    }

    /**
     * 在主线程启动并跟踪任务
     */
    private fun launchOnMain(block: suspend CoroutineScope.() -> Unit): Job {
        val job = scope.launch(Dispatchers.Main, block = block)
        trackJob(job)
        return job
    }

    /**
     * 取消所有跟踪的任务
     */
    fun cancelAllJobs() {
        synchronized(activeJobs) {
            // Only jobs recorded through trackJob are cancelled. The scope itself stays alive, so
            // later calls still launch normally.
            activeJobs.forEach { it.cancel() }
            activeJobs.clear()
        }
    }

    /**
     * 缓存头像图片
     * @param imgUrl 图片 URL
     * @param onComplete 完成回调
     */
    fun cacheHeadImage(imgUrl: String?, onComplete: (String) -> Unit) {
        // This early failure calls onComplete synchronously on the caller's thread, before any
        // coroutine starts.
        if (imgUrl.isNullOrEmpty() || !imgUrl.contains("/")) {
            onComplete("")
            return
        }

        launchOnMain {
            val path = withContext(Dispatchers.IO) {
                var headImgCachePath = ""
                try {
                    val imgList = imgUrl.split("/")
                    if (imgList.size < 2) return@withContext ""

                    // For the key "a/b/c.jpg", the file is cached as
                    // "$cacheRootPath/visitor/a/b/c.jpg". Only the first two segments and the last
                    // one are used.
                    val basePath = "$cacheRootPath/visitor/${imgList[0]}/${imgList[1]}"
                    FileUtils.createOrExistsDir(basePath)

                    headImgCachePath = "$basePath/${imgList.last()}"
                    // When FileUtils.isFileExists accepts the path, the download is skipped and the cached path is
                    // reported.
                    if (FileUtils.isFileExists(headImgCachePath)) {
                        return@withContext headImgCachePath
                    }
                } catch (e: Exception) {
                    // If the exception comes after headImgCachePath was assigned, that path is
                    // still returned and the download goes ahead. Before that point it stays empty
                    // and the caller receives "".
                    LogUtils2.debugTagged("OssFileUtils", "cacheHeadImage prep error: ${e.message}")
                }
                headImgCachePath
            }

            if (path.isEmpty()) {
                onComplete("")
                return@launchOnMain
            }

            // The download callback's thread is not fixed here, so onComplete is relaunched on
            // Main with whatever path the download reported.
            OssUtils.downFromOSS(imgUrl, path) { downPath ->
                scope.launch(Dispatchers.Main) {
                    onComplete(downPath)
                }
            }
        }
    }

    /**
     * 缓存图片文件
     * @param imageUrl 图片 URL
     * @param secretName 解密参数
     * @param deviceId 设备 ID，用作解密数据
     * @param retryCount 重试次数
     * @param onComplete 完成回调，失败时返回空字符串
     */
    fun cacheImage(
        thumbnailUrl: String?,
        imageUrl: String,
        secretName: String,
        deviceId: String,
        date: String,
        retryCount: Int = 0,
        onComplete: (String) -> Unit
    ) {
        // The work runs on IO. The job is tracked right after it is launched, so cancelAllJobs can
        // stop a pending download or decryption.
        val job = scope.launch(Dispatchers.IO) {
            // 准备缓存目录
            val imgList = imageUrl.split("/")
            // Only the first and last key segments are used: "x/y/z.jpg" maps to
            // "cache/images/x/z.jpg". A key without "/" gives "cache/images/z.jpg/z.jpg".
            val cachePath = "$cacheRootPath/cache/images/${imgList.first()}"
            FileUtils.createOrExistsDir(cachePath)

            // 检查缓存
            val decryptImagePath = "$cachePath/${imgList.last()}"
            // A file at this path is the already decrypted image, so it is reported without
            // downloading again.
            if (FileUtils.isFileExists(decryptImagePath)) {
                withContext(Dispatchers.Main) {
                    onComplete(decryptImagePath)
                }
                return@launch
            }

            // 下载图片
            val downloadPath = suspendCancellableCoroutine<String> { continuation ->
                OssUtils.downFromOSS(imageUrl, "$decryptImagePath.temp", continuation.resumer())
            }

            // An empty result from the download is treated as failure.
            if (downloadPath.isEmpty()) {
                withContext(Dispatchers.Main) {
                    onComplete("")
                }
                return@launch
            }

            // The returned path must also exist on disk before decryption starts.
            if (!FileUtils.isFileExists(downloadPath)) {
                withContext(Dispatchers.Main) {
                    onComplete("")
                }
                return@launch
            }

            // 解密并回调
            handleDecryption(
                imageUrl,
                thumbnailUrl,
                date,
                downloadPath,
                decryptImagePath,
                secretName,
                deviceId,
                retryCount,
                onComplete
            )
        }
        trackJob(job)
    }

    /**
     * 解密图片，失败时重新缓存，最多重试 5 次
     */
    private suspend fun handleDecryption(
        imageUrl: String,
        thumbnailUrl: String?,
        date: String,
        inputStr: String,
        outputStr: String,
        secretName: String,
        deviceId: String,
        retryCount: Int,
        onComplete: (String) -> Unit
    ) {
        // A secret that is non-numeric or not positive ("abc" becomes 0, "-3" stays -3) means the
        // file needs no decryption. In that case the downloaded ".temp" path itself is reported.
        val secretKey = secretName.toIntOrNull() ?: 0
        if (secretKey <= 0) {
            withContext(Dispatchers.Main) {
                onComplete(inputStr)
            }
            return
        }

        val bytes = deviceId.toByteArray(Charsets.UTF_8)
        val code = ImageDecrypt.decryptFile(inputStr, outputStr, secretKey, bytes)
        
        // The downloaded input is deleted whatever the result, so a retry always downloads afresh.
        FileUtils.delete(inputStr)

        if (code == 0) {
            LogUtils2.debugTagged("Image_Decrypt", "图片解密成功 = $outputStr")
            withContext(Dispatchers.Main) {
                onComplete(outputStr)
            }
            return
        }

        LogUtils2.debugTagged("Image_Decrypt", "图片解密失败 = $code")
        // The partial output is removed so that the cache check in cacheImage does not reuse it on
        // the next attempt.
        FileUtils.delete(outputStr)
        // Starting from the default count of 0, attempts run with counts 0 through 5. After the
        // attempt at count 5 fails, onComplete("") is reported, giving at most six downloads.
        if (retryCount >= 5) {
            withContext(Dispatchers.Main) {
                onComplete("")
            }
            return
        }

        // 重试
        cacheImage(
            thumbnailUrl,
            imageUrl,
            secretName,
            deviceId,
            date,
            retryCount + 1,
            onComplete
        )
    }

    /**
     * CancellableContinuation 回调适配器
     */
    private class ContinuationResumer(private val continuation: CancellableContinuation<String>) : (String) -> Unit {
        override fun invoke(result: String) {
            // If the waiting coroutine was cancelled, a late download result is dropped instead of
            // resuming it.
            if (continuation.isActive) {
                // ExceptionIgnorer is the onCancellation handler. The result is a plain String
                // with nothing to release, so a cancellation that races the resume is ignored.
                continuation.resume(result, ExceptionIgnorer)
            }
        }
    }
    
    /**
     * 忽略取消原因的处理器
     */
    private object ExceptionIgnorer : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
        }
    }

    /**
     * 扩展函数：转换为回调适配器
     */
    private fun CancellableContinuation<String>.resumer(): (String) -> Unit {
        return ContinuationResumer(this)
    }

    /**
     * 缓存视频文件
     * @param videoUrl 视频 URL
     * @param onComplete 完成回调
     */
    fun cacheVideo(
        videoThumb: String?,
        videoNumber: String?,
        videoUrl: String?,
        date: String,
        onComplete: (String) -> Unit
    ) {
        // As with head images, an invalid URL fails synchronously on the caller's thread.
        if (videoUrl.isNullOrEmpty() || !videoUrl.contains("/")) {
            onComplete("")
            return
        }

        launchOnMain {
            // 准备缓存目录
            val videoCachePath = withContext(Dispatchers.IO) {
                val imgList = videoUrl.split("/")
                // The folder uses only the first key segment: "v/123/clip.mp4" goes under
                // "cache/video/v".
                val path = "$cacheRootPath/cache/video/${imgList.first()}"
                FileUtils.createOrExistsDir(path)
                path
            }

            // A non-empty videoNumber replaces the URL's file name. clearCache derives the name
            // the same way so that it deletes this file.
            val fileName = if (videoNumber.isNullOrEmpty()) {
                videoUrl.substringAfterLast("/")
            } else {
                videoNumber
            }
            val videoRealCachePath = "$videoCachePath/$fileName"

            // 检查缓存
            if (FileUtils.isFileExists(videoRealCachePath)) {
                // The cache check and this callback run on Main. The cached path is reported
                // directly.
                onComplete(videoRealCachePath)
                return@launchOnMain
            }

            // The callback is relaunched on Main with the path the download reported, empty or
            // not.
            OssUtils.downFromOSS(videoUrl, videoRealCachePath) { realPath ->
                scope.launch(Dispatchers.Main) {
                    onComplete(realPath)
                }
            }
        }
    }

    /**
     * 清除缓存
     * @param videoUrl 视频 URL
     */
    fun clearCache(videoThumb: String?, videoNumber: String?, videoUrl: String?, date: String) {
        // An invalid URL makes this a silent no-op with no callback.
        if (videoUrl.isNullOrEmpty() || !videoUrl.contains("/")) return

        scope.launch(Dispatchers.IO) {
            val imgList = videoUrl.split("/")
            val videoCachePath = "$cacheRootPath/cache/video/${imgList.first()}"
            // imgList.last() gives the same name as substringAfterLast("/") in cacheVideo, so both
            // resolve the same file.
            val fileName = if (videoNumber.isNullOrEmpty()) {
                imgList.last()
            } else {
                videoNumber
            }
            FileUtils.delete("$videoCachePath/$fileName")
        }
    }

    /**
     * 加密文件
     * @param userId 用户 ID
     * @param date 日期
     * @param path 文件路径
     * @param onSuccess 成功回调
     * @param onFailed 失败回调
     */
    fun encryptFile(
        userId: String,
        date: String,
        path: String,
        fileType: String?,
        onSuccess: (String, String, String) -> Unit,
        onFailed: () -> Unit
    ) {
        val job = scope.launch(Dispatchers.IO) {
            // Only the exact string "video" selects the thumbnail path. A null or any other value
            // is handled as an image.
            if (fileType == "video") {
                performEncryptVideoThumb(path, userId, date, onSuccess, onFailed)
            } else {
                performEncryptImage(path, userId, date, onSuccess, onFailed)
            }
        }
        trackJob(job)
    }

    /**
     * 加密图片文件
     */
    private fun performEncryptImage(
        path: String,
        userId: String,
        date: String,
        onSuccess: (String, String, String) -> Unit,
        onFailed: () -> Unit
    ) {
        // The success callback relaunches on IO to check the files before handing off the upload.
        // Failure is reported on Main.
        LocalFileUtils.prepareImage(
            userId,
            date,
            path,
            { cachePath, cacheEncryptPath, cacheThumbPath, cacheThumbEncryptPath ->
                scope.launch(Dispatchers.IO) {
                    // Both encrypted outputs must exist before they are uploaded to OSS; the
                    // unencrypted paths are not checked.
                    val encrypted = FileUtils.isFileExists(cacheEncryptPath) && FileUtils.isFileExists(cacheThumbEncryptPath)
                    if (encrypted) {
                        // Both the encrypted and the plain cache paths are passed on to the upload
                        // task.
                        performEncryptImageTask(cacheEncryptPath, cacheThumbEncryptPath, userId, cachePath, cacheThumbPath, onSuccess, onFailed)
                    } else {
                        withContext(Dispatchers.Main) { onFailed() }
                    }
                }
            },
            {
                scope.launch(Dispatchers.Main) {
                    onFailed()
                }
            }
        )
    }

    /**
     * 加密视频文件及其缩略图
     */
    private fun performEncryptVideoThumb(
        path: String,
        userId: String,
        date: String,
        onSuccess: (String, String, String) -> Unit,
        onFailed: () -> Unit
    ) {
        // Video preparation yields three paths: the video, its thumbnail, and the encrypted
        // thumbnail.
        LocalFileUtils.prepareVideo(
            userId,
            date,
            path,
            { cachePath, cacheThumbPath, cacheThumbEncryptPath ->
                scope.launch(Dispatchers.IO) {
                    // The video is uploaded as it is, with its encrypted thumbnail.
                    val encrypted = FileUtils.isFileExists(cachePath) && FileUtils.isFileExists(cacheThumbEncryptPath)
                    if (encrypted) {
                        // The video's own cache path is passed unencrypted, together with the
                        // encrypted thumbnail.
                        encryptVideoThumbTask(cachePath, cacheThumbEncryptPath, userId, cacheThumbPath, onSuccess, onFailed)
                    } else {
                        withContext(Dispatchers.Main) { onFailed() }
                    }
                }
            },

            {
                // Preparation failure is reported on Main, like every other failure in this flow.
                scope.launch(Dispatchers.Main) {
                    onFailed()
                }
            }
        )
    }
}
