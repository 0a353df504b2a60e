/*
 * Keeps the media file table, reached through MediaFileDatabase's DAO, in step with photo and
 * video files on disk. createEntity turns a File into a MediaFileEntity, which saveFile upserts
 * one at a time and insertFileList adds in batches. refreshAll clears the table, sets scanning to
 * true and starts scanDir, which walks the photo and video folders on an IO coroutine and sets
 * scanning back to false on the main thread. The notify methods upsert one file and post a sticky
 * EventBus flag, and removeFile posts an event and then deletes the row by path. Every DAO call is
 * null-safe, so a null DAO makes each operation do nothing.
 */
package com.bridarex.baselib.database

import android.content.Context
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData

import app.config.AppConstants
import app.reminder.AutoFlag
import app.reminder.KeyValueSlot
import app.reminder.ShowFlag

import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.database.db.MediaFileDatabase
import com.bridarex.baselib.database.entity.MediaFileEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.FilePathUtil

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

object MediaFileDBUtils {
    //是否正在扫描
    var scanning = MutableLiveData(false)

    @JvmStatic
    fun queryAll(context: Context) :List<MediaFileEntity>? {
        return MediaFileDatabase.getInstance(context).getMediaFileDao()?.queryAll()
    }

    @JvmStatic
    fun queryByUrl(context: Context, url: String): MediaFileEntity? {
        return MediaFileDatabase.getInstance(context).getMediaFileDao()?.queryByUrl(url)
    }

    @JvmStatic
    fun queryByDevice(
        context: Context,
        deviceId: String,
        pageIndex: Int,
        pageSize: Int
    ): List<MediaFileEntity>? {
        var list: List<MediaFileEntity>? = null
        // An empty deviceId pages across all devices, while any other value filters by device. The
        // offset (pageIndex - 1) * pageSize makes pages 1-based, so page 3 with size 20 skips 40
        // rows.
        if (TextUtils.isEmpty(deviceId)) {
            list = MediaFileDatabase.getInstance(context).getMediaFileDao()
                ?.queryPage(pageSize, (pageIndex - 1) * pageSize)
        } else {
            list = MediaFileDatabase.getInstance(context).getMediaFileDao()
                ?.queryPageByDevice(
                    deviceId,
                    pageSize, (pageIndex - 1) * pageSize
                )
        }

        return list
    }

    /**
     * 插入文件
     */
    private fun insertFileList(context: Context, list: List<MediaFileEntity>) {
        // Errors are logged and swallowed, so a failed batch does not stop the scan, and batches
        // already inserted stay in place.
        try {
            MediaFileDatabase.getInstance(context).getMediaFileDao()?.insertAll(list)
        } catch (e: Exception) {
            var message = e.message
            Log.e("MediaFileDBUtils", "insertFile出现异常[${message}]", e)
        }
    }

    @JvmStatic
    fun saveFile(context: Context, mediaFile: MediaFileEntity) {
        try {
            val dao = MediaFileDatabase.getInstance(context).getMediaFileDao()
            dao?.let {
                // The upsert is keyed on file name, not full path. Copying the existing _id makes
                // update replace that row, so same-named files in different folders map to one
                // row.
                val file = dao.queryByFileName(mediaFile.fileName)
                if (file != null) {
                    mediaFile._id = file._id
                    dao.update(mediaFile)
                } else {
                    dao.insert(mediaFile)
                }
            }
        } catch (e: Exception) {
            var message = e.message
            Log.e("MediaFileDBUtils", "insertFile出现异常[${message}]", e)
        }
    }

    /**
     * 通知图片改变
     */
    @JvmStatic
    fun notifyImageChanged(filePath: String?) {
        // A null path skips the database step but still posts the flag. A file whose size check
        // fails yields no entity and is deleted by createEntity.
        filePath?.let {
            createEntity(File(filePath))?.let {
                saveFile(Utils.getApp(), it)
            }
        }
        // A sticky post keeps the latest ShowFlag for subscribers that register later.
        EventBus.getDefault().postSticky(ShowFlag(true))
    }


    /**
     * 通知视频改变
     */
    @JvmStatic
    fun notifyVideoChanged(fragmentId: String?) {
        // The value is handled as a file path, just as in notifyImageChanged, but an AutoFlag is
        // posted instead.
        fragmentId?.let {
            createEntity(File(fragmentId))?.let {
                saveFile(Utils.getApp(), it)
            }
        }
        EventBus.getDefault().postSticky(AutoFlag(true))
    }

    @JvmStatic
    fun removeFile(filePath: String) {
        // The event is posted before deletion, whether or not a row matches the path.
        EventBus.getDefault().post(KeyValueSlot("isDelete", true))
        deleteByPath(Utils.getApp(), filePath)

    }

    @JvmStatic
    fun deleteEntity(context: Context, mediaFile: MediaFileEntity) {
        try {
            val dao = MediaFileDatabase.getInstance(context).getMediaFileDao()
            dao?.let {
                val file = dao?.queryByFileName(mediaFile.fileName)
                dao?.delete(file)
            }
        } catch (e: Exception) {
            val message = e.message
            Log.e("MediaFileDBUtils", "deleteGalleryFile出现异常[${message}]", e)
        }
    }


    @JvmStatic
    fun deleteByPath(context: Context, path: String) {
        // The match is on imgUrl, which createEntity sets to the absolute path. No match leaves
        // the table unchanged.
        val mediaFile = queryByUrl(context, path)
        if (mediaFile != null) {
            deleteEntity(context, mediaFile)
        }
    }

    @JvmStatic
    fun deleteAll(context: Context) {
        try {
            val dao = MediaFileDatabase.getInstance(context).getMediaFileDao()
            dao?.let {
                // Deletes the rows that queryAll returns rather than clearing the table through a
                // single call.
                dao?.deleteAll(queryAll(context))
            }
        } catch (e: Exception) {
            val message = e.message
            Log.e("MediaFileDBUtils", "deleteAll出现异常[${message}]", e)
        }
    }

    /**
     * 根据目录创建所有媒体数据对象
     */
    private fun scanDir(context: Context, paths: Array<String>) {
        // Runs on GlobalScope, so refreshAll returns before the scan ends and the scan is not tied
        // to any lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            paths.forEach {
                // Only top-level entries and one level of subdirectories are read, and deeper
                // files are skipped. A folder that cannot be listed returns null and is skipped.
                File(it).listFiles()?.forEach { file ->
                    if (file.isDirectory) {
                        // 处理一级子目录
                        file.listFiles()?.filter { it.isFile }?.chunked(1000)?.forEach { files ->
                            withContext(Dispatchers.IO) { // 使用 IO 线程处理文件操作
                                val items = files.mapNotNull { createEntity(it) }
                                insertFileList(context, items)
                            }
                        }
                    } else {
                        createEntity(file)?.let { saveFile(context, it) }
                    }
                }
            }
            // LiveData.setValue must run on the main thread, which is why the scan switches here.
            withContext(Dispatchers.Main) { // 切回 Main 线程更新扫描状态
                scanning.setValue(false)
            }
        }
    }


    // 创建实体对象
    private fun createEntity(file: File): MediaFileEntity? {
        val absolutePath = file.absolutePath
        val lastModified = file.lastModified()
        val createDay = DateTimeHelper.formatDateOnly(lastModified)
        // The size is compared as formatted text. When it equals "0.000B", the file is deleted
        // from disk and null is returned.
        val readableFileSize = FileUtils.getSize(file)
        // 空文件直接删除
        return if (readableFileSize != "0.000B") {
            val mediaFile = MediaFileEntity()
            mediaFile.timestamp = lastModified
            mediaFile.createTimeDay = createDay
            mediaFile.imgUrl = absolutePath
            // Any name not ending in .jpg, .png or .jpeg counts as video. The check
            // ignores case.
            if (!isImageFile(file.name)) {
                mediaFile.videoTotalTime = ScreenUtils.getVideoDuration(absolutePath)
            }
            // fileName is the last path segment and deviceId the parent folder name, so
            // "/x/dev01/a.jpg" gives "a.jpg" and "dev01".
            val split1 = absolutePath!!.split("/")
            mediaFile.fileName = split1.get(split1.size - 1)
            mediaFile.deviceId = split1.get(split1.size - 2)

            // isDownload is true when a file with the same name exists in
            // AppConstants.DOWNLOAD_DIR.
            var tmpFile =
                File(File(AppConstants.DOWNLOAD_DIR), absolutePath.substringAfterLast("/"))
            mediaFile.isDownload = FileUtils.isFileExists(tmpFile)
            return mediaFile
        } else {
            FileUtils.delete(file)
            null
        }


    }

    @JvmStatic
    fun refreshAll(context: Context) {
        // The table is cleared before scanning, so entities are inserted into an empty table.
        // Because setValue is called here, refreshAll has to run on the main thread.
        deleteAll(context)
        scanning.setValue(true)
        val scanDirs1 = arrayOf(
            FilePathUtil.getPhotoDirectory(context, ""),
            FilePathUtil.getVideoDirectory(context, "")
        )
        scanDir(context, scanDirs1)
    }

    private fun isImageFile(fileName: String): Boolean {
        return fileName.endsWith(".jpg", ignoreCase = true) || fileName.endsWith(".png", ignoreCase = true) || fileName.endsWith(
            ".jpeg", ignoreCase = true
        )


    }

}
