/*
 * Always looks up the sketch-type image key, whatever print type the activity has selected, and
 * downloads it inside withIO. It then binds the result to the small sketch view inside withMain.
 */
package com.bridarex.magicbox.ui.activity

import android.widget.ImageView
import com.bridarex.baselib.util.oss.OssCoverLoader
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.utils.GlideHelper
import coroutine.withIO
import coroutine.withMain
import device.connect.getImageUrlForType

private suspend fun showSmallSketchImage(data: PrintData, smallSketchImage: ImageView) {
    withIO {
        val sketchKey = data.getImageUrlForType(PrintImageType.SKETCH.value)
        // A null key skips the download and leaves sketchUrl null.
        val sketchUrl = sketchKey?.let { OssCoverLoader.downloadPrinterFile(it) }

        withMain {
            // If the load fails, the view shows the shared error drawable.
            GlideHelper.glideWithView(smallSketchImage)
                .load(sketchUrl)
                .error(R.drawable.img_print_photo_get_error)
                .fitCenter()
                .into(smallSketchImage)
        }
    }
}
