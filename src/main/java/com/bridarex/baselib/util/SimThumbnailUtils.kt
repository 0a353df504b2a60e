/*
 * Loads, checks, stores and shows preview thumbnails for device cards. getThumbnailFilePath builds
 * a per-user, per-device folder under the external cache and creates the files in it. On Xiaomi
 * ROMs, saveThumbnail moves the image from that file into a "thumbnail" SPUtils store keyed by the
 * path, and getThumbnail reads it back from there instead of from disk. The async methods run
 * their work on IO in one shared scope and return results on the main thread through callbacks, so
 * steps chain by nesting callbacks. showThumbnail ties these together and falls back to a cover
 * image for the device type.
 */
package com.bridarex.baselib.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.RomUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SimThumbnailUtils {

    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope for later calls; Main
     * is the default dispatcher, and the heavy work switches to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    @JvmStatic
    fun getThumbnail(thumbnailFilePath: String, onResult: (Bitmap?) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // An exception while reading or decoding is caught, and the callback receives null on
            // the main thread instead of an exception.
            kotlin.runCatching {
                // On Xiaomi only the preference store is read, even when a file exists at the
                // path, because that is where saveThumbnail puts the data.
                if (RomUtils.isXiaomi()) {
                    val image = SPUtils.getInstance("thumbnail").getString(thumbnailFilePath)
                    val bitmap = BitmapUtil.stringToBitmap(image)
                    withContext(Dispatchers.Main) {
                        onResult(bitmap)
                    }
                } else if (FileUtils.isFileExists(thumbnailFilePath)) {
                    val bitmap = BitmapFactory.decodeFile(thumbnailFilePath)
                    withContext(Dispatchers.Main) {
                        onResult(bitmap)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onResult(null)
                    }
                }
            }.onFailure {
                "获取最后预览数据出现异常$it"
                withContext(Dispatchers.Main) {
                    onResult(null)
                }
            }
        }
    }

    @JvmStatic
    fun getThumbnailDir(
        context: Context? = null,
        deviceType: Int,
        deviceId: String
    ): String {
        try {
            val ctx = context ?: Utils.getApp()
            val userId = SpUtils.getString(ctx, "USERUID")
            // externalCacheDir can be null, for example when shared storage is unavailable; the !!
            // then throws, and the catch returns an empty string.
            val externalDir = ctx.externalCacheDir!!.absolutePath
            // Example: deviceType 5 and deviceId "A1" give "<cache>/.Thumbnail/.<uid>/.5/.A1/";
            // the leading dots make each folder hidden.
            val dir = externalDir + "/.Thumbnail" + "/." + userId + "/." + deviceType + "/." + deviceId + "/"
            FileUtils.createOrExistsDir(dir)
            return dir
        } catch (e: Exception) {
            return ""
        }
    }

    @JvmStatic
    fun getThumbnailFilePath(
        context: Context? = null,
        deviceType: Int,
        deviceId: String
    ): String {
        val ctx = context ?: Utils.getApp()
        val filePath = getThumbnailDir(ctx, deviceType, deviceId)
        val thumbnailFilePath = filePath + ".thumbnail.png"
        // Every call makes sure the thumbnail and its ".media" file exist before returning the
        // path.
        FileUtils.createOrExistsFile(thumbnailFilePath)
        FileUtils.createOrExistsFile("$filePath.media")
        return thumbnailFilePath
    }

    @JvmStatic
    fun checkBitmapValid(bitmap: Bitmap?, onResult: (Boolean) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // A bitmap counts as valid only if more than 20480 bytes are allocated and not every
            // pixel is black; a 100x50 ARGB_8888 bitmap uses 20000 bytes and so fails. A null
            // bitmap stays invalid.
            var isValid = false
            bitmap?.let { bitmap ->
                isValid = bitmap.allocationByteCount > 20480 && !isBlankBitmap(
                    bitmap
                )
            }
            withContext(Dispatchers.Main) {
                onResult(isValid)
            }
        }
    }

    @JvmStatic
    fun checkThumbnailFile(thumbnailFilePath: String, onResult: (Boolean) -> Unit) {
        getThumbnail(thumbnailFilePath) { bitmap ->
            checkBitmapValid(bitmap) { isValid ->
                onResult(isValid)
                // The bitmap is recycled after the result is reported, so callers that need the
                // image must load it again.
                kotlin.runCatching { bitmap?.recycle() }
            }
        }
    }

    @JvmStatic
    fun saveThumbnail(thumbnailFilePath: String) {
        "保存最后预览数据：$thumbnailFilePath"
        if (!RomUtils.isXiaomi()) {
            return
        }

        scope.launch(Dispatchers.IO) {
            // Decoded before the file at the same path is deleted.
            val bitmap = BitmapUtil.decodeSampledFile(thumbnailFilePath, 960, 540)
            // After the delete, the image survives only in the preference store, and only if it
            // passed checkBitmapValid; an invalid frame is dropped.
            FileUtils.delete(thumbnailFilePath)
            checkBitmapValid(bitmap) { isValid ->
                try {
                    if (isValid) {
                        val imageString = BitmapUtil.bitmapToString(bitmap)
                        SPUtils.getInstance("thumbnail").put(thumbnailFilePath, imageString)
                    }
                    bitmap.recycle()
                } catch (e: Exception) {
                    "保存最后预览数据出现异常$e"
                }
            }
        }
    }

    @JvmStatic
    fun showThumbnail(context: Context, imageView: ImageView, deviceType: Int, deviceId: String) {
        scope.launch(Dispatchers.IO) {
            // Default cover image for the device type
            val drawable = when (deviceType) {
                // Types 9, 30, 31, 34 and 38 share one cover, and any unlisted type gets
                // bg_big_baby.
                5 -> R.drawable.bg_big_baby_pro

                7 -> R.drawable.bg_big_reminder

                9,
                38 -> R.drawable.bg_big_baby2

                30,
                31,
                34 -> R.drawable.bg_big_baby2

                32 -> R.drawable.bg_big_baby_pro
                33 -> R.drawable.bg_big_baby3
                22 -> R.drawable.bg_big_chair
                23 -> R.drawable.bg_big_weight
                24 -> R.drawable.bg_big_height
                37 -> R.drawable.bg_big_baby4

                6 -> R.drawable.bg_big_screen

                else -> R.drawable.bg_big_baby
            }
            // The cover is decoded first, so a default is ready whichever branch runs below.
            val bitmap = BitmapUtil.decodeResource(drawable, 960, 540)
            // This call also creates empty files; on non-Xiaomi ROMs an empty file decodes to
            // null, so the cover is shown.
            val thumbnailFilePath = getThumbnailFilePath(context, deviceType, deviceId)
            checkThumbnailFile(thumbnailFilePath) {
                if (it) {
                    // The thumbnail is loaded a second time because checkThumbnailFile recycled
                    // the bitmap it checked.
                    getThumbnail(thumbnailFilePath) { bm ->
                        setBitmapToImageView(imageView, bm, bitmap)
                    }
                } else {
                    setBitmapToImageView(imageView, null, bitmap)
                }
            }
        }
    }

    @JvmStatic
    fun isBlankBitmap(bitmap: Bitmap?): Boolean {
        // Null and recycled bitmaps count as not blank, while a zero-sized bitmap counts as blank.
        bitmap ?: return false
        if (bitmap.isRecycled) {
            return false
        }
        val width = bitmap.width
        val height = bitmap.height
        return if (width <= 0 || height <= 0) {
            true
        } else {
            val size = width * height
            val pixels = IntArray(size)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            var isBlankBitmap = false
            // The loop stops at the first pixel that is not Color.BLACK, and the final negation
            // makes the result true only when every pixel is black.
            for (i in 0 until size) {
                if (pixels[i] != Color.BLACK) {
                    isBlankBitmap = true
                    break
                }
            }
            !isBlankBitmap
        }
    }

    private fun setBitmapToImageView(
        imageView: ImageView?,
        bitmap: Bitmap?,
        defaultBitmap: Bitmap
    ) {
        scope.launch(Dispatchers.Main) {
            // A null bitmap shows the cover, and if setting a loaded bitmap throws, the cover is
            // shown instead; a null imageView does nothing.
            if (bitmap == null) {
                imageView?.setImageBitmap(defaultBitmap)
            } else {
                kotlin.runCatching {
                    imageView?.setImageBitmap(bitmap)
                }.onFailure {
                    imageView?.setImageBitmap(defaultBitmap)
                    "设置卡片封面失败[$it]"
                }
            }
        }
    }
}
