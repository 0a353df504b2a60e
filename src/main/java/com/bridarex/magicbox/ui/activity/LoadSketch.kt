/*
 * Fetches the sketch over HTTP, keeps its Base64 data, then on the main thread previews it and
 * updates the print button and print mode.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ImageBase64Util
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.DispatcherUtils
import ext.ApplyDisabledAlpha
import response.ResponseChecker

internal suspend fun MagicBoxPrintPreviewActivity.loadSketch() {
    val sketchFilePath = readSketchFile()
    val response = MagicBoxHttpUtils.sketch(sketchFilePath)
    if (response != null && ResponseChecker.isSuccess(response)) {
        // Null data becomes an empty string.
        sketchBase64 = response.data ?: ""
        DispatcherUtils.runOnMain {
            previewImage?.setImageBitmap(ImageBase64Util.decodeBase64ToBitmap(sketchBase64))
            // In mode 0, printing also needs sketch data; other modes need only print items.
            if (printMode == 0) {
                printButton?.ApplyDisabledAlpha(!printItems.isEmpty() && sketchBase64.isNotEmpty(), 0.5f)
            } else {
                printButton?.ApplyDisabledAlpha(!printItems.isEmpty(), 0.5f)
            }
            onPrintModeChanged(printMode)
        }
    }
}
