package com.bridarex.magicbox.ui.adapter

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** The memo's border pictures (their list is the memo page's). */
class MagicBoxMemoBorderAdapter {

    /** Turns a picture by degrees (vertical borders and cards are shown turned). */
    class RotateTransformation(private val degrees: Float) : BitmapTransformation() {
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val matrix = Matrix().apply { postRotate(degrees) }
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.width, toTransform.height, matrix, true)
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update("rotate$degrees".toByteArray())
        }

        override fun equals(other: Any?): Boolean = other is RotateTransformation && other.degrees == degrees

        override fun hashCode(): Int = degrees.hashCode()
    }
}
