/*
 * Reads the device MediaStore through the content resolver inside coroutine.withIo and turns each
 * row into a model.MediaItem, newest first by DATE_TAKEN. queryAllMedia returns a flat list,
 * queryMediaByAlbum filters by MediaStore BUCKET_ID, and queryMedia fills three caller-owned maps
 * keyed by BUCKET_ID with item lists, one cover per album, and album display names. Every
 * MediaItem gets its bucketId field set to the file's parent directory path, not the MediaStore
 * BUCKET_ID, so those values differ from the map keys. normalizeAlbumName and albumNameFromPath
 * derive a display name from a path without querying.
 */
package com.bridarex.magicbox.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.bridarex.magicbox.R
import resource.ResourceUtils

/**
 * 本地媒体数据查询工具类
 * 包含：相册分组、媒体查询、封面选择
 */
object LocalMediaModel {

    /**
     * 查询所有媒体数据
     */
    suspend fun queryAllMedia(context: Context, contentUri: Uri): MutableList<model.MediaItem> =
        coroutine.withIo {
            val mediaList = mutableListOf<model.MediaItem>()
            // DURATION is requested for every URI, but it is only read when querying videos.
            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DURATION
            )
            val sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC"

            // A null cursor leaves the list empty; use closes the cursor even if a column lookup
            // throws.
            context.contentResolver.query(contentUri, projection, null, null, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val path = cursor.getString(pathColumn)
                    val dateTaken = cursor.getLong(dateColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    // Duration is read only for exactly the external video URI; images, or videos
                    // from any other URI, get null.
                    val duration = if (contentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                        cursor.getLong(durationColumn)
                    } else null

                    // For example, "/storage/emulated/0/DCIM/Camera/a.jpg" becomes
                    // "/storage/emulated/0/DCIM/Camera"; a path without '/' is kept whole.
                    val parentPath = path.substringBeforeLast('/')
                    mediaList.add(
                        model.MediaItem(
                            bucketId = parentPath,
                            path = path,
                            dateTaken = dateTaken,
                            mimeType = mimeType,
                            duration = duration,
                            null,
                        )
                    )
                }
            }
            mediaList
        }

    /**
     * 规范化相册名称：常见目录名保持不变，其余取路径最后一段
     */
    fun normalizeAlbumName(englishName: String): String {
        // Listed names come back unchanged; for others only the text after the last '/' is kept,
        // so "DCIM/Camera" becomes "Camera".
        return when (englishName) {
            "Camera", "Download", "Screenshots", "Pictures", "Music", "Movies", "DCIM", "WeiXin" -> englishName
            else -> if (englishName.contains("/")) {
                englishName.substringAfterLast("/")
            } else {
                englishName
            }
        }
    }

    /**
     * 从文件路径中提取相册名称
     */
    fun albumNameFromPath(path: String): String {
        // Captures the directory just above the file: "/sdcard/DCIM/Camera/a.jpg" gives "Camera".
        // A path with fewer than two slashes, such as "Camera/a.jpg", does not match and falls
        // back to the album_unknown string.
        val parent = Regex("/([^/]+)/[^/]*$").find(path)?.groups?.get(1)?.value
            ?: ResourceUtils.getString(R.string.album_unknown)
        return normalizeAlbumName(parent)
    }

    /**
     * 查询指定相册的媒体数据
     */
    suspend fun queryMediaByAlbum(context: Context, bucketId: String, contentUri: Uri): MutableList<model.MediaItem> =
        coroutine.withIo {
            val mediaList = mutableListOf<model.MediaItem>()
            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DURATION
            )
            // The bucket id is bound as a selection argument against MediaStore BUCKET_ID, so
            // callers must pass that id, such as a key from queryMedia's maps, not
            // MediaItem.bucketId, which holds a directory path.
            val selection = MediaStore.MediaColumns.BUCKET_ID + " = ?"
            val selectionArgs = arrayOf(bucketId)
            val sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC"

            // As in queryAllMedia, a null cursor yields an empty list.
            context.contentResolver.query(contentUri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val path = cursor.getString(pathColumn)
                    val dateTaken = cursor.getLong(dateColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    // Same rule as queryAllMedia: only the external video URI gets a duration.
                    val duration = if (contentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                        cursor.getLong(durationColumn)
                    } else null

                    val parentPath = path.substringBeforeLast('/')
                    mediaList.add(
                        model.MediaItem(
                            bucketId = parentPath,
                            path = path,
                            dateTaken = dateTaken,
                            mimeType = mimeType,
                            duration = duration,
                            null,
                        )
                    )
                }
            }
            mediaList
        }


    /**
     * 查询媒体并按相册分组，同时记录相册名称与封面
     */
    suspend fun queryMedia(
        context: Context,
        contentUri: Uri,
        imageGroupMap: MutableMap<String, MutableList<model.MediaItem>>,
        imageCoverMap: MutableMap<String, model.MediaItem>,
        parentNameMap: MutableMap<String, String>,
    ) = coroutine.withIo {

        // BUCKET_ID and BUCKET_DISPLAY_NAME are added here because grouping and naming are keyed
        // by them.
        val projection = arrayOf(
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION
        )
        val sortOrder = MediaStore.MediaColumns.DATE_TAKEN + " DESC"

        // 使用 context.contentResolver 查询媒体库
        context.contentResolver.query(contentUri, projection, null, null, sortOrder)?.use { cursor ->
            val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
            val bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)

            while (cursor.moveToNext()) {
                val bucketId = cursor.getString(bucketIdColumn)
                // A row with no display name is labelled with the album_unknown string.
                val bucketName = cursor.getString(bucketNameColumn) ?: ResourceUtils.getString(R.string.album_unknown)

                // 记录 bucketId 对应的真实名字
                if (!parentNameMap.containsKey(bucketId)) {
                    parentNameMap[bucketId] = bucketName
                }

                val id = cursor.getLong(idColumn)
                val path = cursor.getString(pathColumn)
                val dateTaken = cursor.getLong(dateColumn)
                val mimeType = cursor.getString(mimeTypeColumn)
                val duration = if (contentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                    cursor.getLong(durationColumn)
                } else null

                val parentPath = path.substringBeforeLast('/')

                val mediaItem = model.MediaItem(
                    bucketId = parentPath,
                    path = path,
                    dateTaken = dateTaken,
                    mimeType = mimeType,
                    duration = duration,
                    null,
                )

                // Groups are created lazily and filled in cursor order, newest first; the maps are
                // not cleared, so calling again with the same maps appends every item a second
                // time.
                if (!imageGroupMap.containsKey(bucketId)) {
                    imageGroupMap[bucketId] = mutableListOf()
                }
                // 加入对应分组列表
                imageGroupMap[bucketId]?.apply { add(mediaItem) }

                // 更新最新封面
                if (!imageCoverMap.containsKey(bucketId) ||
                    (imageCoverMap[bucketId]?.dateTaken ?: 0L) < dateTaken
                ) {
                    imageCoverMap[bucketId] = mediaItem
                }
            }
        }
    }
}
