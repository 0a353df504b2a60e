/*
 * Converts between Bitmaps and Base64 text: encodeBitmapToBase64 compresses a bitmap and can wrap
 * the result as a data URI, and decodeBase64ToBitmap accepts either that form or bare Base64, so
 * each method's output can be read by the other.
 */
package com.bridarex.baselib.util

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException

@Suppress("DEPRECATION")
object ImageBase64Util {
    fun decodeBase64ToBitmap(base64Str: String): Bitmap? {
        return try {
            // Everything up to and including the first comma is dropped, so
            // "data:image/png;base64,AAAA" decodes just "AAAA"; text with no comma is taken as
            // bare Base64.
            val pureBase64 = if (base64Str.contains(",")) {
                base64Str.substring(base64Str.indexOf(",") + 1)
            } else {
                base64Str
            }
            val byte = Base64.decode(pureBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(byte, 0, byte.size)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            null
        }
    }

    fun encodeBitmapToBase64(
        bitmap: Bitmap?,
        format: CompressFormat = CompressFormat.PNG,
        quality: Int = 100,
        withPrefix: Boolean = true // 是否添加 data:image/... 前缀
    ): String? {
        if (bitmap == null || bitmap.isRecycled) return null
        val outputStream = ByteArrayOutputStream()
        return try {
            // A false return from compress yields null; the finally block still runs on this early
            // return.
            if (!bitmap.compress(format, quality, outputStream)) return null
            // NO_WRAP keeps the text on one line, as a data URI needs.
            var base64Str = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

            // 生成带前缀的 Base64
            if (withPrefix) {
                val mimeType = when (format) {
                    CompressFormat.JPEG -> "image/jpeg"
                    CompressFormat.PNG -> "image/png"
                    CompressFormat.WEBP -> "image/webp"
                    else -> "image/png"
                }
                "data:$mimeType;base64,$base64Str"
            } else {
                base64Str
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                outputStream.close()
            } catch (e: java.io.IOException) {
                e.printStackTrace()
            }
        }
    }
}
