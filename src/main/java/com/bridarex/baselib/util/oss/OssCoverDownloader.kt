package com.bridarex.baselib.util.oss

import android.text.TextUtils
import com.blankj.utilcode.util.j_2
import com.bridarex.baselib.util.FileSizeUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import config.AppConstants

object OssCoverDownloader {
    private val parentingCoverDir: String = AppConstants.storageDir + "/ParentingCover"

    /**
     * Returns a local path on a cache hit or a successful download, otherwise a presigned URL so
     * the cover can still load remotely.
     */
    suspend fun downloadCover(key: String): String {
        if (TextUtils.isEmpty(key)) return ""

        j_2.h(parentingCoverDir)
        val localPath = "$parentingCoverDir/$key"

        // 本地缓存命中
        if (j_2.G(localPath) && FileSizeUtils.getFileSize(localPath, 1) > 1.0) {
            return localPath
        }

        j_2.j(localPath)

        return suspendCancellableCoroutine { cont ->
            OssUtils.downloadFromOss(key, localPath) { result ->
                if (cont.isActive) {
                    // An empty result counts as a failed download.
                    if (TextUtils.isEmpty(result)) {
                        j_2.l(localPath)
                        cont.resume(OssUtils.getPresignedUrl(key))
                    } else {
                        cont.resume(localPath)
                    }
                }
            }
        }
    }
}
