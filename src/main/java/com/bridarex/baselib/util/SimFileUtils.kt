/*
 * Holds helpers for image files: running a native filter over a bitmap, checking a file's leading
 * float header and encoding it as Base64, caching and comparing file sizes in a key-value store,
 * copying files into the download directory, and fetching and decrypting thumbnails. Decryption
 * runs from setImageDecrypt through handleImageDecrypt to downloadFileAwait, which turns the
 * OssUtils callback into a suspend call through PathCallback. Results are handed to onComplete on
 * the main dispatcher. Launched jobs sit in a shared, lock-guarded list so cancelAllTasks can stop
 * them. For isCachedSizeValid to pass, cacheFileSize must have run first for the same file name.
 */
package com.bridarex.baselib.util

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.base.CGE_CONFIG
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.util.oss.OssUtils
import app.config.AppConstants
import db.KeyValueStore
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.wysaid.nativePort.CGENativeLibrary
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

object SimFileUtils {

    @JvmStatic
    fun applyCgeConfig(
        bitmap: Bitmap?,
        configIndex: Int,
        intensity: Int
    ): Bitmap? {
        if (bitmap == null) return null
        val configs = CGE_CONFIG
        // An empty config list, or an index at or past its end, returns the bitmap untouched.
        if (configs.isEmpty() || configIndex >= configs.size) return bitmap
        val config = configs[configIndex]
        // The filter writes its result back into the passed bitmap, so the input object is
        // returned. Intensity is divided by ten, so 7 becomes 0.7f.
        CGENativeLibrary.filterImage_MultipleEffectsWriteBack(
            bitmap,
            config,
            intensity / 10f
        )
        return bitmap
    }

    @JvmStatic
    fun readHeaderBase64(filePath: String?): String {
        if (filePath.isNullOrEmpty()) return ""
        val file = File(filePath)
        // Files of 1029 bytes or less are rejected before anything is read.
        if (!file.exists() || file.length() <= 1029) {
            return ""
        }
        try {
            FileInputStream(file).use { inStream ->
                val base64Bytes = 512
                val buffer = ByteArray(base64Bytes)
                // A short read gives "", so only a full 512-byte header is checked.
                if (inStream.read(buffer, 0, base64Bytes) != base64Bytes) {
                    return ""
                }
                // Every 4-byte float of the header must lie in [-1, 1]
                for (i in 0 until buffer.size / 4) {
                    // The 512 bytes give 128 floats, and each one is decoded separately.
                    val temp = ByteArray(4)
                    System.arraycopy(buffer, i * 4, temp, 0, 4)
                    val value = ByteConverter.bytesToFloat(temp)
                    if (value < -1.0f || value > 1.0f) {
                        return ""
                    }
                }
                // Base64.DEFAULT inserts line breaks, and they are stripped here. The 512 bytes
                // become one 684-character line.
                return Base64.encodeToString(buffer, Base64.DEFAULT).replace(Regex("[\n\r]"), "")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only after an IOException.
        return ""
    }

    @JvmStatic
    fun getThumbnail(context: Context, cameraId: Int, mac: String): String {
        return SimThumbnailUtils.getThumbnailFilePath(context, cameraId, mac)
    }

    @JvmStatic
    fun isCachedSizeValid(filePath: String): Boolean {
        if (!FileUtils.isFileExists(filePath)) {
            return false
        }

        val actualSize = FileUtils.getSize(filePath)
        // The key is the bare file name plus "_size", so files with the same name in different
        // directories share one entry.
        val cachedSize = KeyValueStore.getInstance("sim_file_utils").getString(File(filePath).name + "_size")
        // Sizes are compared as the strings FileUtils.getSize returns, not as byte counts.
        return actualSize == cachedSize
    }

    @JvmStatic
    fun saveToAlbum(context: Context, url: String?, inModule: Boolean) {
        if (StringUtils.isEmpty(url)) {
            return
        }

        // The name is the text after the last slash, or the whole url if it has none.
        val fileName = url!!.substringAfterLast("/")
        val destinationDir = File(AppConstants.DOWNLOAD_DIR)
        FileUtils.createOrExistsDir(destinationDir)

        ScreenUtils.copyFileWithToast(
            context,
            inModule,
            url,
            File(destinationDir, fileName).path,
            context.resources.getString(R.string.file_download_success_to_album)
        )
    }

    @JvmStatic
    fun cacheFileSize(filePath: String) {
        // A missing file stores "-1". The existence check in isCachedSizeValid fails first for
        // such a file.
        val size = if (FileUtils.isFileExists(filePath)) FileUtils.getSize(filePath) else "-1"
        KeyValueStore.getInstance("sim_file_utils").putString(File(filePath).name + "_size", size)
    }

    /**
     * Tracks running decrypt jobs. Every access is synchronized on the list itself.
     */
    private val jobs = arrayListOf<Job>()

    @JvmStatic
    fun setImageDecrypt(
        context: Context?,
        saveFilePath: String?,
        deviceId: String,
        thumbnail: String,
        secretEventName: String?,
        onComplete: (filePath: String) -> Unit
    ) {
        if (context == null || saveFilePath.isNullOrEmpty()) {
            onComplete("")
            return
        }

        // Each call creates its own scope, tied to no lifecycle. Only cancelAllTasks or completion
        // ends it.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // The three-second limit covers the whole download and retry loop, including its
            // delays.
            withTimeout(3.seconds) {
                try {
                    handleImageDecrypt(
                        context, saveFilePath, deviceId, thumbnail, secretEventName, onComplete
                    )
                } catch (e: Exception) {
                    LogUtils2.debugTagged("Image_Decrypt", "Global Error: ${e.message}")
                    // After a timeout the coroutine is already cancelled, so a plain withContext
                    // would throw. NonCancellable lets the "" callback still run.
                    val ctx = if (e is TimeoutCancellationException) NonCancellable + Dispatchers.Main else Dispatchers.Main
                    withContext(ctx) { onComplete("") }
                } finally {
                    cancel()
                }
            }
        }.apply {
            // The job removes itself from the list once it completes, so the list holds only
            // unfinished jobs.
            synchronized(jobs) { jobs.add(this) }
            invokeOnCompletion { synchronized(jobs) { jobs.remove(this) } }
        }
    }

    fun cancelAllTasks() {
        // The list is copied and cleared under the lock, then each job is cancelled outside it. A
        // failing cancel does not stop the rest.
        val snapshot = synchronized(jobs) { jobs.toList().also { jobs.clear() } }
        runCatching {
            snapshot.forEach { job ->
                runCatching { job.cancel() }
            }
        }
    }

    private suspend fun handleImageDecrypt(
        context: Context,
        saveFilePath: String,
        deviceId: String,
        thumbnail: String,
        secretEventName: String?,
        onComplete: (filePath: String) -> Unit
    ) {
        val userUid = SpUtils.getString(context, "USERUID")
        // Example: the thumbnail "a/b/c" becomes "a_b_c.jpg", and its decrypted file is
        // "a_b_c_decrypt.jpg".
        var afterUrl = if (thumbnail.contains("/")) thumbnail.replace("/", "_") else thumbnail
        if (!afterUrl.endsWith(".jpg")) afterUrl += ".jpg"
        val fileDecryptName = afterUrl.replace(".jpg", "_decrypt.jpg")
        // Files are grouped per user uid and device under saveFilePath.
        val saveDir = "$saveFilePath/$userUid/$deviceId".also { FileUtils.createOrExistsDir(it) }
        val savePath = "$saveDir/$afterUrl"
        val decryptPath = "$saveDir/$fileDecryptName"

        // 1. 检查本地缓存
        if (FileUtils.isFile(decryptPath)) {
            LogUtils2.verboseTagged("Image_Decrypt", "Hit cache: $decryptPath")
            withContext(Dispatchers.Main) { onComplete(decryptPath) }
            return
        }

        // Without an event name the image is treated as plain. An existing download is reused;
        // otherwise a failed download yields "".
        if (secretEventName.isNullOrEmpty()) {
            val downloadedPath =
                if (FileUtils.isFileExists(savePath)) savePath
                else downloadFileAwait(thumbnail, savePath) // 原图直接返回
            withContext(Dispatchers.Main) { onComplete(downloadedPath ?: "") }
            return
        }

        // A non-numeric event name gives seed 0. The device id is used as the key bytes.
        val eventSeed = secretEventName.toIntOrNull() ?: 0
        val password = deviceId

        var attempt = 0
        while (true) {
            // Attempts 0 through 3 make four tries. After the fourth failure the caller gets "".
            if (attempt > 3) {
                withContext(Dispatchers.Main) { onComplete("") }
                return
            }
            // A file already at savePath counts as downloaded and is not fetched again.
            val downloaded = if (FileUtils.isFileExists(savePath)) true else {
                downloadFileAwait(thumbnail, savePath) != null
            }
            if (downloaded) {
                val decryptCode = ImageDecrypt.decryptFile(
                    savePath,
                    decryptPath,
                    eventSeed,
                    password.toByteArray()
                )
                if (decryptCode == 0) {
                    LogUtils2.verboseTagged("Image_Decrypt", "Decrypt success: $decryptPath")
                    // After a successful decrypt, the encrypted download is deleted,
                    // leaving the decrypted path for the cache check on later calls.
                    FileUtils.delete(savePath)
                    withContext(Dispatchers.Main) {
                        onComplete(decryptPath)
                    }
                    return
                } else {
                    LogUtils2.debugTagged("Image_Decrypt", "Decrypt failed code: $decryptCode, retry: $attempt")
                    // Both files are removed so the next attempt downloads a fresh copy instead of
                    // reusing bad data.
                    FileUtils.delete(decryptPath)
                    FileUtils.delete(savePath)
                }
            } else {
                LogUtils2.debugTagged("Image_Decrypt", "Download failed, retry: $attempt")
            }

            attempt++
            if (attempt <= 3) {
                delay(200.milliseconds)
            }
        }
    }

    /**
     * Maps an empty path to null. The isActive check ignores any call made after the continuation
     * was cancelled or already resumed.
     */
    private class PathCallback(private val cont: CancellableContinuation<String?>) : (String) -> Unit {
        override fun invoke(path: String) {
            if (cont.isActive) { if (path.isNotEmpty()) cont.resume(path) else cont.resume(null) }
        }
    }

    /**
     * Suspends until OssUtils reports back, returning the saved path or null on failure.
     */
    suspend fun downloadFileAwait(objName: String, savePath: String): String? = suspendCancellableCoroutine { cont ->
        OssUtils.downFromOSS(objName, savePath, PathCallback(cont))
    }

    /**
     * Only computes the local path in the download directory from the last url segment and creates
     * that directory. Nothing is downloaded.
     */
    fun getLocalPath(ossUrl: String?): String {
        if (ossUrl.isNullOrEmpty()) return ""
        val fileName = ossUrl.substringAfterLast("/")
        val cacheDir = File(AppConstants.DOWNLOAD_DIR).also { FileUtils.createOrExistsDir(it) }
        return File(cacheDir, fileName).path
    }

}
