/*
 * Fetches device-bound encrypted images from OSS into a local cache and decrypts them, decodes
 * local images at reduced size, deletes cached variants, and uploads a new image with its bin
 * data. Local files are all named from the last path segment of the remote path inside IMAGE_DIR,
 * so downloadAndDecrypt and deleteImageFiles act on the same set of names. downloadAndDecrypt
 * reports only through its callback, re-calling itself with a higher retryCount. uploadImgToOSS
 * puts SmartOssHelper uploads behind one suspending call.
 */
package com.bridarex.smart_frame.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.filter.ImageEncrypt
import com.bridarex.baselib.util.FileSizeUtil
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.oss.OssUtils
import app.config.AppConstants
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume

object ImageUtils {
    val IMAGE_DIR: String = AppConstants.FILE_ROOT + "/SmartFrame/Image"
    val CACHE_DIR: String = AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE

    /**
     * onSuccess receives a local decrypted path, OssUtils.getPresignedUrl's result after repeated
     * download failures, or an empty string for a missing path or repeated decryption failures.
     */
    fun downloadAndDecrypt(
        deviceId: String,
        imagePath: String?,
        retryCount: Int = 0,
        onSuccess: (String) -> Unit
    ) {
        if (imagePath.isNullOrEmpty()) {
            onSuccess("")
            return
        }

        // For imagePath "a/b/xyz" the cached result is "$IMAGE_DIR/xyz.png", and a later call
        // returns it at once.
        val image = "$IMAGE_DIR/${imagePath.substringAfterLast("/")}.png"
        if (FileUtils.isFileExists(image)) {
            // A cached file of at most 1.0, as FileSizeUtil measures it with unit argument 1,
            // counts as unusable and is deleted so it is fetched again.
            if (FileSizeUtil.getFileSize(image, 1) <= 1.0) {
                FileUtils.delete(image)
            } else {
                onSuccess(image)
                return
            }
        }

        // Temporary file that receives the downloaded encrypted bytes. It is deleted once
        // decryption has run, whatever the result.
        val encrypt = "$IMAGE_DIR/${imagePath.substringAfterLast("/")}_decrypt.png"
        FileUtils.createOrExistsFile(encrypt)
        FileUtils.createOrExistsFile(image)

        // The remote object is imagePath plus ".png". An empty message from the download callback
        // is treated as failure.
        OssUtils.downFromOSS("$imagePath.png", encrypt) { downloadMsg ->
            if (downloadMsg.isEmpty()) {
                FileUtils.delete(image)
                FileUtils.delete(encrypt)
                // After the fourth failed download, OssUtils.getPresignedUrl's result is passed on instead of a
                // local path.
                if (retryCount > 2) {
                    onSuccess(OssUtils.getPresignedUrl(imagePath))
                } else {
                    downloadAndDecrypt(deviceId, imagePath, retryCount + 1, onSuccess)
                }
            } else {
                val status = ImageDecrypt.decryptFile(
                    encrypt,
                    image,
                    5894,
                    deviceId.toByteArray()
                )
                FileUtils.delete(encrypt)
                // Only status 0 counts as success. Other statuses retry under the same limit as
                // downloads, then give an empty string instead of a URL.
                if (status == 0) {
                    LogUtils2.debugTagged("Image_Decrypt", "图片解密成功 = $image")
                    onSuccess(image)
                } else {
                    LogUtils2.debugTagged("Image_Decrypt", "图片解密失败 = $status")
                    FileUtils.delete(image)
                    if (retryCount > 2) {
                        onSuccess("")
                    } else {
                        downloadAndDecrypt(deviceId, imagePath, retryCount + 1, onSuccess)
                    }
                }
            }
        }
    }

    fun saveImage(
        context: Context,
        deviceId: String,
        imgUrl: String,
        imagePath: String?,
        onSuccess: (String) -> Unit
    ) {
        SimFileUtils.setImageDecrypt(
            context,
            CACHE_DIR,
            deviceId,
            imgUrl,
            imagePath,
            onSuccess
        )
    }


    /**
     * Returns the largest power of two that keeps both halved dimensions at least the requested
     * size. For example, 8000x6000 against 2048x2048 halves to 4000x3000; factor 2 passes
     * (3000≥2048), factor 4 fails (1500<2048), so the result is 2.
     */
    fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // 计算最大的 inSampleSize 值，该值是 2 的幂，并且保持高度和宽度都大于所请求的高度和宽度。
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    fun decodeSampledBitmap(
        filePath: String,
        reqWidth: Int = 2048,
        reqHeight: Int = 2048
    ): Bitmap? {
        return BitmapFactory.Options().run {
            // The first decode only fills outWidth and outHeight, which calculateInSampleSize
            // reads. inJustDecodeBounds must be reset before the second decode, or no pixels are
            // loaded.
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, this)

            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            inJustDecodeBounds = false
            BitmapFactory.decodeFile(filePath, this)
        }
    }

    /**
     * 删除图片所有文件
     */
    fun deleteImageFiles(img: String) {
        // Covers every name variant that downloadAndDecrypt and the encrypt step can leave for
        // this image, plus a .bin file.
        val imgName = "$IMAGE_DIR/${img.substringAfterLast("/")}"
        FileUtils.delete("$imgName.png")
        FileUtils.delete("${imgName}_decrypt.png")
        FileUtils.delete("${imgName}_encrypt.png")
        FileUtils.delete("$imgName.bin")
    }

    /**
     * Returns the remote base key, without extension, shared by the .bin and .png objects,
     * together with the bin file's hash. Any failed step yields ("", "").
     */
    suspend fun uploadImgToOSS(activity: AppCompatActivity, deviceId: String, bitmap: Bitmap, bin: ByteArray): Pair<String, String> =
        suspendCancellableCoroutine { cont ->
            val task = activity.lifecycleScope.launch {
                try {
                    // A timestamp in the cache dir is the base name for the .png, .bin and
                    // _encrypt.png files and for both remote keys.
                    val virtual = File(activity.cacheDir, System.currentTimeMillis().toString()).absolutePath
                    FileOutputStream(File("$virtual.png")).use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                        it.flush()
                    }
                    FileOutputStream(File("$virtual.bin")).use {
                        it.write(bin)
                        it.flush()
                    }
                    val uid = with(HttpUtils) { activity.getUserUid() }
                    // The bin is uploaded before the PNG is encrypted. A bin failure therefore
                    // ends the call before any encryption happens.
                    val uploadBin = SmartOssHelper.uploadImage(uid, deviceId, virtual, "bin")
                    if (uploadBin.first.isEmpty()) {
                        cont.resume(Pair("", ""))
                        return@launch
                    }
                    val encrypt = ImageEncrypt.encryptFile(
                        "$virtual.png",
                        "${virtual}_encrypt.png",
                        deviceId.toByteArray()
                    )
                    if (encrypt <= 0) {
                        FileUtils.delete("${virtual}.png")
                        FileUtils.delete("${virtual}_encrypt.png")
                        cont.resume(Pair("", ""))
                        return@launch
                    }
                    // The "_encrypt" suffix picks the encrypted local file. The remote key still
                    // ends in plain ".png", matching the download key.
                    val uploadPng = SmartOssHelper.uploadImage(uid, deviceId, virtual, "png", "_encrypt")
                    if (uploadPng.first.isEmpty()) {
                        cont.resume(Pair("", ""))
                        return@launch
                    }
                    cont.resume(Pair(uploadBin.first.substringBeforeLast("."), uploadBin.second))
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Checked here because cancellation can also reach this catch after the
                    // continuation is already done.
                    if (cont.isActive) {
                        cont.resume(Pair("", ""))
                    }
                }
            }
            // Stop the upload when the caller is cancelled
            cont.invokeOnCancellation { task.cancel() }
        }
}
