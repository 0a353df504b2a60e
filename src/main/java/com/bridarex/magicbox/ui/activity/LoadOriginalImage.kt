/*
 * Finds the original-image URL of a print record, turns it into a download address and loads it
 * into an image view with the error placeholder.
 */
package com.bridarex.magicbox.ui.activity

import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.data.PrintImageType
import coroutine.withMainContext
import device.connect.getImageUrlForType

/** 加载原图 URL + 错误占位 */
internal suspend fun loadOriginalImage(data: PrintData, view: ImageView) {
    val originalImageUrl = data.getImageUrlForType(PrintImageType.ORIGINAL.value)
    // If there is no original-image URL, url stays null and loadErrorImage still runs with it.
    val url = originalImageUrl?.let { OssCoverLoader.downloadPrinterFile(it) }
    withMainContext { loadErrorImage(view, url) }
}
