package com.bridarex.smart_frame.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fits a picture to the frame's screen: scaled to cover targetWidth x targetHeight and cut to it
 * from the middle. The bytes are that picture as the frame fetches it (JPEG).
 */
class BitmapCompressor(private val context: Context) {

    companion object {
        /** Readies compression before the frame's pages run (Home's frame tab): it needs nothing readied, its work runs on Dispatchers.Default. */
        fun init() {}
    }

    suspend fun compress(source: Bitmap, targetWidth: Int, targetHeight: Int): Pair<Bitmap, ByteArray> =
        withContext(Dispatchers.Default) {
            val scale = maxOf(targetWidth.toFloat() / source.width, targetHeight.toFloat() / source.height)
            val cutWidth = (targetWidth / scale).toInt().coerceIn(1, source.width)
            val cutHeight = (targetHeight / scale).toInt().coerceIn(1, source.height)
            val left = (source.width - cutWidth) / 2
            val top = (source.height - cutHeight) / 2
            val fitted = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            Canvas(fitted).drawBitmap(
                source,
                Rect(left, top, left + cutWidth, top + cutHeight),
                Rect(0, 0, targetWidth, targetHeight),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            val bytes = ByteArrayOutputStream().use {
                fitted.compress(Bitmap.CompressFormat.JPEG, 90, it)
                it.toByteArray()
            }
            fitted to bytes
        }
}
