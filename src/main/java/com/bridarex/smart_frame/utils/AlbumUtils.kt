/*
 * query reads each picture's id and bucket, newest first. loadAllImages keeps just the Uris.
 * loadAlbums groups them by bucket id and name.
 */
package com.bridarex.smart_frame.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** The phone's pictures from MediaStore, newest first: all of them, or grouped by album (bucket). */
object AlbumUtils {

    fun loadAllImages(context: Context): List<Uri> = query(context).map { it.second }

    /**
     * groupBy keeps buckets in first-seen order and keeps the query order within each bucket. So
     * uris[0] is the bucket's newest picture, and no group is ever empty.
     */
    fun loadAlbums(context: Context): List<Album> =
        query(context).groupBy { it.first }.map { (bucket, images) ->
            val uris = images.map { it.second }
            Album(bucket.first, bucket.second, uris[0], uris.size, uris)
        }

    /** Each picture with its album's (id, name). */
    private fun query(context: Context): List<Pair<Pair<String, String>, Uri>> {
        val images = mutableListOf<Pair<Pair<String, String>, Uri>>()
        val columns = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        // A null cursor yields an empty list.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is _ID, matching the order of the columns array.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                // A null bucket id or name becomes "", so such pictures are grouped together.
                images += ((cursor.getString(1) ?: "") to (cursor.getString(2) ?: "")) to uri
            }
        }
        return images
    }
}
