/*
 * Pairs a path with its bitmap, aspect ratio and optional raw bytes, url and md5, with equality
 * that compares the bytes by content.
 */
package com.bridarex.smart_frame.data

import android.graphics.Bitmap

data class PreviewData(
    val path: String,
    var bitmap: Bitmap,
    var aspectRatio:Int,
    var bin:ByteArray?,
    var url:String? = null,
    var md5:String? = null
){
    /**
     * url and md5 are not compared, so previews that differ only there count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreviewData) return false

        if (aspectRatio != other.aspectRatio) return false
        if (path != other.path) return false
        if(bitmap != other.bitmap) return false
        // A null bin equals only a null bin; otherwise both arrays must match element by element.
        if (!(bin?.contentEquals(other.bin) ?: (other.bin == null))) return false

        return true
    }

    override fun hashCode(): Int {
        var result = aspectRatio
        result = 31 * result + path.hashCode()
        result = 31 * result + bitmap.hashCode()
        result = 31 * result + (bin?.contentHashCode() ?: 0)
        return result
    }

}
