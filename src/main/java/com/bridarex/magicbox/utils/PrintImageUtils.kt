/*
 * Compresses bitmaps to JPEG under a size limit, encodes them as Base64, writes bitmaps or decoded
 * Base64 images to disk, builds per-device, per-user, per-day storage paths under print-record,
 * and resizes images to 768×576. The saving methods write to buildOriginFilePath, which is
 * absolute under the storage root, while the other builders return relative keys. Every path
 * builder reads the current user id, date and millisecond clock, so each call produces a new name.
 */
package com.bridarex.magicbox.utils

import android.graphics.Bitmap
import android.util.Base64
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ImageBase64Util
import com.bridarex.magicbox.app.AppConfig
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 打印图片：压缩、Base64 编码/解码、落盘、路径构建
 */
object PrintImageUtils {

    // ── Base64 压缩编码 ──

    /**
     * 图片压缩至指定大小(KB)并编码为 Base64
     * 从 90% 质量开始，每轮降低 10%，直到满足要求或 10% 限底
     */
    fun compressAndEncode(bitmap: Bitmap, maxKb: Int = 300): String {
        val bytes = compressToBytes(bitmap, maxKb)
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * 将 Bitmap 压缩为 ByteArray（与 compressAndEncode 使用相同的压缩逻辑）
     */
    fun compressToBytes(bitmap: Bitmap, maxKb: Int): ByteArray {
        // The limit is in bytes, so the default 300 becomes 307200.
        val maxBytes = maxKb * 1024
        var quality = 90
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // Quality steps 90, 80, … 10, giving at most nine encodes; if the image is still over the
        // limit at quality 10, those larger bytes are returned anyway.
        while (stream.size() > maxBytes && quality > 10) {
            // Without the reset, each new encode would be appended after the previous one in the
            // same stream.
            stream.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
        return  stream.toByteArray()
    }

    // ── Bitmap 落盘 ──

    /**
     * 将 Bitmap 保存到原图路径
     */
    fun saveBitmap(deviceId: String, bitmap: Bitmap): File {
        val file = File(buildOriginFilePath(deviceId))
        // Removes any old file at this path and creates a fresh empty one before writing.
        FileUtils.createFileByDeleteOldFile(file)
        file.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        return file
    }

    /**
     * 将 Base64 字符串解码为图片并保存到原图路径
     */
    fun saveBase64Image(deviceId: String, base64Image: String): File {
        val file = File(buildOriginFilePath(deviceId))
        FileUtils.createFileByDeleteOldFile(file)
        // Blank input returns the freshly created empty file without decoding.
        val trimmedImage = base64Image.takeIf { it.isNotBlank() } ?: return file
        // If decoding yields null, the file stays empty but is still returned.
        ImageBase64Util.decodeBase64ToBitmap(trimmedImage)?.let { bitmap ->
            file.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
            }
        }
        return file
    }

    // ── 路径构建 ──

    /** 原图存储路径 */
    fun buildOriginFilePath(deviceId: String): String {
        // A missing user id becomes the literal "unknown" path segment.
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        // The millisecond timestamp makes each call return a different path, so callers must keep
        // the returned value rather than call again.
        val fileName = "origin_${System.currentTimeMillis()}.jpg"
        return "${FilePathUtil.getStorageRoot()}/print-record/$deviceId/$userId/$dateDir/$fileName"
    }

    /** 笔记存储路径 */
    fun buildNoteFilePath(deviceId: String): String {
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        // Relative key with no storage root, unlike buildOriginFilePath.
        return "print-record/$deviceId/$userId/$dateDir/note_${System.currentTimeMillis()}.jpg"
    }

    /** 原图相对路径 */
    fun buildOriginKey(deviceId: String): String {
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        // Same layout as buildOriginFilePath without the root, but computed separately, so its
        // timestamp generally differs from a path built in another call.
        return "print-record/$deviceId/$userId/$dateDir/origin_${System.currentTimeMillis()}.jpg"
    }

    /** 二次创图存储路径 */
    fun buildRedrawFilePath(deviceId: String): String {
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        return "print-record/$deviceId/$userId/$dateDir/redraw_${System.currentTimeMillis()}.jpg"
    }

    /** 随手画存储路径 */
    fun buildSketchFilePath(deviceId: String): String {
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        return "print-record/$deviceId/$userId/$dateDir/sketch_${System.currentTimeMillis()}.jpg"
    }

    /** 语音采集图片存储路径 */
    fun buildVoiceFilePath(deviceId: String): String {
        val userId = AppConfig.getUserId() ?: "unknown"
        val dateDir = TimeUtils.getNowString(TimeUtils.getSafeDateFormat("yyyy-MM-dd"))
        return "print-record/$deviceId/$userId/$dateDir/voice_collected_${System.currentTimeMillis()}.jpg"
    }

    // ── 尺寸 ──

    /** 规范化为打印尺寸 768×576 */
    fun resizeToPrintSize(bitmap: Bitmap): Bitmap {
        // Stretches to the exact target size without keeping the aspect ratio.
        val fixed = ImageUtils.scale(bitmap, 768, 576)
        // If the scaled result is not exactly 768×576, the image is scaled again from the original
        // bitmap with filtering.
        return if (fixed.width == 768 && fixed.height == 576) {
            fixed
        } else {
            Bitmap.createScaledBitmap(bitmap, 768, 576, true)
        }
    }
}
