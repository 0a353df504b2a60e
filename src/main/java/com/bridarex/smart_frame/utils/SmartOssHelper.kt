/*
 * Uploads files to OSS under "SmartFrame/uid/deviceId/audio|image/" keys and returns (remote key,
 * file hash). Either call returns ("", "") when OssUtils.uploadAndGetUrl gives null or empty.
 */
package com.bridarex.smart_frame.utils

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.filter.FileCrypt
import com.bridarex.baselib.util.oss.OssUtils
import java.io.File

object SmartOssHelper {
    /**
     * 上传音频文件
     */
    suspend fun uploadAudio(uid: String, deviceId: String, filePath: String): Pair<String, String> {
        // Hash of the plain audio, taken before encryption. Only the encrypted copy is uploaded,
        // then deleted.
        val hash = FileHashUtil.hash(File(filePath))
        val remote = "SmartFrame/$uid/$deviceId/audio/${filePath.substringAfterLast("/")}"

        val encrypt = filePath.replace(".ogg", "_encrypt.ogg")
        FileCrypt.fileEncode(filePath, encrypt)

        val msg = OssUtils.uploadAndGetUrl(File(encrypt), remote)

        FileUtils.delete(encrypt)

        return if (msg.isNullOrEmpty()) {
            Pair("", "")
        } else {
            Pair(remote, hash)
        }
    }


    suspend fun uploadImage(uid: String, deviceId: String, virtual: String, suffix: String, right: String = ""): Pair<String, String> {

        val remote = "SmartFrame/$uid/$deviceId/image/${virtual.substringAfterLast("/")}.$suffix"
        // For virtual "/c/123", suffix "png" and right "_encrypt", the local file is
        // /c/123_encrypt.png and the remote key ends image/123.png.
        val file = File("${virtual}$right.$suffix")
        val msg = OssUtils.uploadAndGetUrl(file, remote)

        return if (msg.isNullOrEmpty()) {
            Pair("", "")
        } else {
            Pair(remote, FileHashUtil.hash(file))
        }
    }
}
