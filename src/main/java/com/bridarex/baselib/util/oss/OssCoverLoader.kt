package com.bridarex.baselib.util.oss

import android.text.TextUtils
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.FileSizeUtil
import app.config.AppConstants
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coroutine-friendly download of OSS objects. Wraps the callback-based
 * [OssUtils.downloadFile] and [OssUtils.downloadCover] in
 * [suspendCancellableCoroutine] so suspend call sites don't have to hold
 * their own continuation bookkeeping.
 *
 * Returns the local file path on success, the value supplied by [OssUtils]
 * when the download reports an empty result, and an empty string for an
 * empty key.
 */
object OssCoverLoader {

    /**
     * Suspend download of a parenting cover picture.
     * Cache-first — if the file exists and its size is above 1.0, skip the download and return the path.
     *
     * @param pictureName OSS object key; empty / null short-circuits.
     */
    suspend fun getCoverPath(pictureName: String?): String {
        // Returns before any directory or file work is done.
        if (TextUtils.isEmpty(pictureName)) return ""

        val fileDirPath = parentingCoverDir
        FileUtils.createOrExistsDir(fileDirPath)
        val path = "$fileDirPath/$pictureName"
        // A file at or below the size threshold counts as incomplete and is downloaded again.
        if (FileUtils.isFileExists(path) && FileSizeUtil.getFileSize(path, 1) > 1.0) return path

        FileUtils.createOrExistsFile(path)
        return suspendCancellableCoroutine { cont ->
            OssUtils.downFromOSS(pictureName, path, OssCoverCallback(cont, path, pictureName.orEmpty()))
        }
    }

    /** Suspend download of any OSS object by [type] into the cache directory. */
    suspend fun downloadFile(type: OssType?, pictureName: String?): String {
        if (TextUtils.isEmpty(pictureName)) return ""

        val fileDirPath = getCacheDir()
        FileUtils.createOrExistsDir(fileDirPath)
        val path = "$fileDirPath/$pictureName"
        if (FileUtils.isFileExists(path) && FileSizeUtil.getFileSize(path, 1) > 1.0) return path

        FileUtils.createOrExistsFile(path)
        return suspendCancellableCoroutine { cont ->
            OssUtils.downFromOSS(pictureName, path, OssTypeCallback(cont, path, type, pictureName.orEmpty()))
        }
    }

    /** Strips leading slashes from [url] and downloads it from the PRINTER bucket. */
    suspend fun downloadPrinterFile(url: String?): String = downloadFile(OssType.PRINTER, stripLeadingSlashes(url))

    /**
     * Must build the same path as downloadFile, or cache lookups will miss.
     */
    fun getCachePath(url: String): String = "${getCacheDir()}/$url"

    fun stripLeadingSlashes(url: String?): String {
        if (url.isNullOrBlank()) return ""
        // Only a leading "/" triggers stripping, which then also removes any mixed "/" and "\"
        // run. For example, "//a/b.png" becomes "a/b.png", while "\a" is left unchanged.
        return if (url.startsWith("/")) url.replace(Regex("^[/\\\\]+"), "") else url
    }

    @JvmField
    val parentingCoverDir: String = "${AppConstants.FILE_ROOT}/ParentingCover"

    fun getCacheDir(): String = FilePathUtil.getStorageRoot() + "/cache_file"

    /**
     * Resumes [cont] with [path], or — when the download reported an empty
     * result — deletes [path] and resumes with the value from [OssUtils.getFileUrl].
     */
    private class OssTypeCallback(
        private val cont: CancellableContinuation<String>,
        private val path: String,
        private val type: OssType?,
        private val key: String,
    ) : (String?) -> Unit {
        override fun invoke(p1: String?) {
            // A later invocation, or one after cancellation, returns without resuming. Resuming a
            // continuation twice throws.
            if (!cont.isActive) return
            // On an empty result the local file is deleted and the continuation gets the OssUtils
            // value instead of the path.
            if (TextUtils.isEmpty(p1)) {
                FileUtils.delete(path)
                cont.resume(OssUtils.getPresignedUrl(key))
            } else {
                cont.resume(path)
            }
        }
    }

    private class OssCoverCallback(
        private val cont: CancellableContinuation<String>,
        private val path: String,
        private val key: String,
    ) : (String?) -> Unit {
        override fun invoke(p1: String?) {
            if (!cont.isActive) return
            // Same handling as OssTypeCallback, but the fallback comes from getCoverUrl.
            if (TextUtils.isEmpty(p1)) {
                FileUtils.delete(path)
                cont.resume(OssUtils.getPresignedUrl(key))
            } else {
                cont.resume(path)
            }
        }
    }
}
