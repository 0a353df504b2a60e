/*
 * Prepares local media for the cloud album. It reads the device media database, filters photos or
 * videos, groups them by day into MarvellousDateData lists, and renames each listed file to a
 * timestamp name. It also copies a chosen image or video into a per-user, per-date cache
 * directory, makes a 640x360 JPEG thumbnail, and encrypts it with the user id as key. Listing and
 * thumbnail work run in MainScope coroutines on Dispatchers.IO, so onRead, onSuccess and onFailed
 * can all be called from a background thread. A failure in the prepare steps deletes every file
 * made for that item before onFailed runs.
 */
package com.bridarex.cloud.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.filter.ImageEncrypt
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.DateTimeHelper
import java.util.Date
import com.bridarex.cloud.data.MarvellousDateData
import com.bridarex.cloud.data.MarvellousInfoData

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import app.config.AppConstants

object LocalFileUtils {

    /**
     * Read once when the object is first used; every prepare path is built under
     * "$cacheRoot/cloud/<userId>/<date>".
     */
    private val cacheRoot: String = AppConstants.cacheDir

    /**
     * 根据本地的文件建立云相册信息
     */
    private fun createInfoData(sort: String, imgUrl: String, isVideo: Boolean, userId: String): MarvellousInfoData {
        // An empty userId falls back to the uid that AccountHelper gives for the app context.
        var uid = userId
        if (uid.isEmpty()) {
            uid = AccountHelper.getUserUid(Utils.getApp())
        }
        // Only videos get a media url, and it is the same local path as the image url.
        var mediaUrl = ""
        if (isVideo) {
            mediaUrl = imgUrl
        }
        return MarvellousInfoData(
            "", 0, 0, "", sort, "", "", "", "",
            imgUrl, "", "", "", "", imgUrl, "", uid, mediaUrl, true, false, ""
        )
    }

    /**
     * 生成图片缩略图
     */
    private fun generateThumbnail(filePath: String, thumbnailPath: String, complete: () -> Unit) {
        // IO thread
        MainScope().launch(Dispatchers.IO) {
            // The full-size image is decoded into memory before it is cropped and scaled to
            // 640x360.
            val image = BitmapFactory.decodeFile(filePath)
            val bitmap = ThumbnailUtils.extractThumbnail(image, 640, 360)
            // Opening the stream creates or truncates the target file, so a null bitmap leaves an
            // empty thumbnail file.
            val out = FileOutputStream(thumbnailPath)
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            out.flush()
            out.close()
            // Runs on the IO thread, so the continuation of prepareImage also runs there.
            complete.invoke()
        }
    }

    /**
     * 生成视频缩略图
     */
    private fun generateVideoThumbnail(videoPath: String, thumbnailPath: String, complete: () -> Unit) {
        MainScope().launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(videoPath)
                // frameAtTime takes a representative frame at no set time.
                val bitmap = ThumbnailUtils.extractThumbnail(retriever.frameAtTime, 640, 360)
                val out = FileOutputStream(thumbnailPath)
                out.use {
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Removing the half-written thumbnail is how prepareVideo learns that this step
                // failed, because complete is still invoked below.
                FileUtils.delete(thumbnailPath)
            } finally {
                retriever.release()
            }
            complete.invoke()
        }
    }

    /**
     * 把本地地址传进来的地址改为以时间戳命名的文件
     */
    private fun renameToTimestamp(path: String): String {
        // Paths that already carry the MP4_ or IMG_ markers are taken as already named and are
        // left alone.
        if (path.contains("MP4_") || path.contains("IMG_")) {
            return path
        }

        val filePath = path
        val file = File(filePath)
        // The bare file name without its extension, so the path needs a "." after the last "/".
        val name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."))
        // A numeric name such as "1700000000" (10 digits) is read as seconds and becomes
        // 1700000000000 ms, while an 11-digit or longer name is used as milliseconds. A
        // non-numeric name uses the current time.
        val nowMillis = try {
            // 超过 10 位按毫秒处理，否则按秒处理并换算成毫秒
            if (name.length > 10) name.toLong() else name.toLong() * 1000L
        } catch (e: Exception) {
            System.currentTimeMillis()
        }

        val timeName = FilePathUtil.buildMediaFileName(nowMillis, path.contains(".mp4"))
        val newPath = path.take(path.lastIndexOf("/")) + "/" + timeName
        // The file on disk is really renamed. If the rename fails, the old path is returned, so
        // callers always get a path that exists.
        if (!file.renameTo(File(newPath))) {
            return path
        }

        return newPath
    }

    /**
     * The date groups in the result follow the order in which the query returns rows. Entries
     * within a group follow that order too.
     */
    private fun listLocalFiles(videoQuery: Boolean, userId: String, pageSize: Int, onRead: (MutableList<MarvellousDateData>) -> Unit) {
        val localPhotoBeanList = mutableListOf<MarvellousDateData>()
        MainScope().launch(Dispatchers.IO) {
            // If the query returns null, the coroutine ends and onRead is never called.
            val fileDataList = MediaFileDBUtils.queryByDevice(Utils.getApp(), "", pageSize, 300) ?: return@launch
            for (fileData in fileDataList) {
                val img = fileData.imgUrl ?: continue
                // A row counts as a video only when videoTotalTime is non-empty. Photo mode
                // therefore keeps rows whose value is null or empty.
                if (videoQuery && fileData.videoTotalTime.isNullOrEmpty()) {
                    continue // 不是视频的情况下不管
                }
                if (!videoQuery && fileData.videoTotalTime != null) {
                    // 不取视频的情况，视频文件不要
                    if (fileData.videoTotalTime!!.isNotEmpty()) {
                        continue // 是视频的情况下不管
                    }
                }
                val dateStr = DateTimeHelper.formatDate(Date(fileData.timestamp), "yyyy-MM-dd")
                var finded = false
                // A linear search for an existing group with the same yyyy-MM-dd day. Each new day
                // appends a group.
                for (it in localPhotoBeanList) {
                    if (it.date == dateStr) {
                        it.info.add(
                            createInfoData(
                                fileData.timestamp.toString(),
                                renameToTimestamp(img), videoQuery, userId
                            )
                        )
                        finded = true
                        break
                    }
                }
                if (!finded) {
                    localPhotoBeanList.add(MarvellousDateData(dateStr!!, arrayListOf(), "").also {
                        it.info.add(
                            createInfoData(
                                fileData.timestamp.toString(),
                                renameToTimestamp(img), videoQuery, userId
                            )
                        )
                    })
                }
            }
            // Invoked on the IO thread with the list that was filled in above.
            onRead.invoke(localPhotoBeanList)
        }
    }

    fun listLocalPhotos(userId: String, pageSize: Int, onRead: (MutableList<MarvellousDateData>) -> Unit) {
        listLocalFiles(false, userId, pageSize, onRead)
    }

    fun listLocalVideos(userId: String, pageSize: Int, onRead: (MutableList<MarvellousDateData>) -> Unit) {
        listLocalFiles(true, userId, pageSize, onRead)
    }

    /**
     * 图片：复制，缩略图，加密
     */
    fun prepareImage(userId: String, date: String, imagePath: String,
                     onSuccess: (String, String, String, String) -> Unit, onFailed: () -> Unit) {
        try {
            // For example, imagePath ".../a.jpg" gives a.jpg, a_encrypt.jpg, a_thumb.jpg and
            // a_thumb_encrypt.jpg in this directory.
            val newPath = "$cacheRoot/cloud/$userId/$date"
            FileUtils.createOrExistsDir(newPath)

            val cacheFilePath = newPath + "/" + imagePath.substringAfterLast("/")
            val encryptFilePath = cacheFilePath.replace(".jpg", "_encrypt.jpg")
            val thumbFilePath = cacheFilePath.replace(".jpg", "_thumb.jpg")
            val encryptThumbFilePath = thumbFilePath.replace(".jpg", "_encrypt.jpg")

            // All four targets are created empty up front, which is why failure paths delete all
            // of them.
            FileUtils.createOrExistsFile(cacheFilePath)
            FileUtils.createOrExistsFile(encryptFilePath)
            FileUtils.createOrExistsFile(thumbFilePath)
            FileUtils.createOrExistsFile(encryptThumbFilePath)

            // 首先复制图片
            if (!copyFile(imagePath, cacheFilePath)) {
                // 复制失败，删除所有需要生成文件
                FileUtils.delete(cacheFilePath)
                FileUtils.delete(encryptFilePath)
                FileUtils.delete(thumbFilePath)
                FileUtils.delete(encryptThumbFilePath)
                onFailed.invoke()
                return
            }

            // 生成缩略图，然后再加密图片和缩略图
            generateThumbnail(cacheFilePath, thumbFilePath) {
                encryptImageAndThumb(
                    cacheFilePath,
                    encryptFilePath,
                    userId,
                    thumbFilePath,
                    encryptThumbFilePath,
                    onSuccess,
                    onFailed
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onFailed.invoke()
        }
    }

    /**
     * Both files are encrypted with the UTF-8 bytes of userId as key, and both encryptions are
     * attempted even if the first one fails.
     */
    private fun encryptImageAndThumb(cacheFilePath: String, encryptFilePath: String, userId: String,
                                     thumbFilePath: String, encryptThumbFilePath: String,
                                     success: (String, String, String, String) -> Unit,
                                     failed: () -> Unit) {
        //加密图片
        val encryptImageResult = ImageEncrypt.encryptFile(
            cacheFilePath,
            encryptFilePath,
            userId.toByteArray()
        )
        //加密缩略图
        val encryptThumbImageResult = ImageEncrypt.encryptFile(
            thumbFilePath,
            encryptThumbFilePath,
            userId.toByteArray()
        )
        // A result above zero counts as success. Success hands back the plain copy, encrypted
        // copy, thumbnail and encrypted thumbnail in that order.
        if (encryptImageResult > 0 && encryptThumbImageResult > 0) {
            success(cacheFilePath, encryptFilePath, thumbFilePath, encryptThumbFilePath)
            return
        }
        // Any failed encryption removes the plain copies as well as the encrypted ones.
        FileUtils.delete(cacheFilePath)
        FileUtils.delete(encryptFilePath)
        FileUtils.delete(thumbFilePath)
        FileUtils.delete(encryptThumbFilePath)
        failed.invoke()
    }

    /**
     * @desp 拷贝文件
     * @param fromFilePath 需要拷贝的文件路径
     * @param toFilePath 拷贝后路径
     */
    fun copyFile(fromFilePath: String, toFilePath: String): Boolean {
        val fromFile = File(fromFilePath)
        val toFile = File(toFilePath)

        // A missing source gives false without touching the destination.
        if (!fromFile.exists()) {
            return false
        }

        val success = try {
            // Overwrite is on because prepareImage and prepareVideo create the destination as an
            // empty file beforehand.
            fromFile.copyTo(toFile, true)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        return success
    }

    /**
     * 视频：复制，缩略图，加密（视频不加密，只加密缩略图）
     */
    fun prepareVideo(userId: String, date: String, videoPath: String,
                     onSuccess: (String, String, String) -> Unit, onFailed: () -> Unit) {
        try {
            val newPath = "$cacheRoot/cloud/$userId/$date"
            FileUtils.createOrExistsDir(newPath)
            // 文件全路径
            val destFilePath = newPath + "/" + videoPath.substring(videoPath.lastIndexOf("/") + 1)
            // For example, "v.mp4" gives "v_thumb.jpg" and then "v_thumb_encrypt.jpg". Only the
            // thumbnail is encrypted, and the video copy stays plain.
            val thumbFilePath = destFilePath.replace(".mp4", "_thumb.jpg")
            val encryptThumbFilePath = thumbFilePath.replace(".jpg", "_encrypt.jpg")

            FileUtils.createOrExistsFile(destFilePath)
            FileUtils.createOrExistsFile(thumbFilePath)
            FileUtils.createOrExistsFile(encryptThumbFilePath)

            if (!copyFile(videoPath, destFilePath)) {
                // 复制失败，删除所有需要生成文件
                FileUtils.delete(destFilePath)
                FileUtils.delete(thumbFilePath)
                FileUtils.delete(encryptThumbFilePath)
                onFailed.invoke()
                return
            }

            generateVideoThumbnail(destFilePath, thumbFilePath) {
                // generateVideoThumbnail deletes the thumbnail when it fails, so a missing file
                // means failure. The remaining two files are then removed here.
                if (!File(thumbFilePath).exists()) {
                    FileUtils.delete(destFilePath)
                    FileUtils.delete(encryptThumbFilePath)
                    onFailed.invoke()
                    return@generateVideoThumbnail
                }
                encryptVideoThumb(
                    thumbFilePath,
                    encryptThumbFilePath,
                    userId,
                    onSuccess,
                    destFilePath,
                    onFailed
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onFailed.invoke()
        }
    }

    /**
     * The success callback gets the video copy, thumbnail and encrypted thumbnail, an order that
     * differs from this parameter list.
     */
    private fun encryptVideoThumb(thumbFilePath: String, encryptThumbFilePath: String, userId: String,
                                  success: (String, String, String) -> Unit, destFilePath: String,
                                  failed: () -> Unit) { // 加密缩略图
        val encryptThumbImageResult =
            ImageEncrypt.encryptFile(thumbFilePath, encryptThumbFilePath, userId.toByteArray())
        if (encryptThumbImageResult > 0) {
            success(destFilePath, thumbFilePath, encryptThumbFilePath)
            return
        }
        // A failed encryption also discards the copied video, so nothing from this item is left in
        // the cache.
        FileUtils.delete(destFilePath)
        FileUtils.delete(thumbFilePath)
        FileUtils.delete(encryptThumbFilePath)
        failed.invoke()
    }


}
