/*
 * Maps an OSS object key to a local path under a fixed cover directory. A file already there
 * counts as cached only when FileSizeUtil.getFileSize with unit argument 1 reports more than 1.0.
 * Otherwise the code downloads to that path and suspends until the callback fires. A failed
 * download deletes the file and returns a presigned URL instead. An empty key returns an empty
 * string.
 */
package com.bridarex.baselib.util.oss

import android.text.TextUtils
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.FileSizeUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import app.config.AppConstants

object OssCoverDownloader {
    private val parentingCoverDir: String = AppConstants.FILE_ROOT + "/ParentingCover"

    suspend fun downloadCover(key: String): String {
        if (TextUtils.isEmpty(key)) return ""

        FileUtils.createOrExistsDir(parentingCoverDir)
        val localPath = "$parentingCoverDir/$key"

        // 本地缓存命中
        if (FileUtils.isFileExists(localPath) && FileSizeUtil.getFileSize(localPath, 1) > 1.0) {
            return localPath
        }

        FileUtils.createOrExistsFile(localPath)

        return suspendCancellableCoroutine { cont ->
            OssUtils.downFromOSS(key, localPath) { result ->
                if (cont.isActive) {
                    if (TextUtils.isEmpty(result)) {
                        FileUtils.delete(localPath)
                        cont.resume(OssUtils.getPresignedUrl(key))
                    } else {
                        cont.resume(localPath)
                    }
                }
            }
        }
    }
}
