/*
 * Calls loadOriginalImage for the small original-image view inside withIO.
 */
package com.bridarex.magicbox.ui.activity

import android.widget.ImageView
import com.bridarex.magicbox.data.PrintData
import coroutine.withIO

private suspend fun showSmallOriginalImage(data: PrintData, smallOriginalImage: ImageView) {
    withIO {
        loadOriginalImage(data, smallOriginalImage)
    }
}
