/*
 * Uploads a print image pair to object storage, registers a print record over HTTP and hands the
 * returned id to the print request. The chosen type decides which image becomes the primary
 * upload. Both uploads and the create call run in sequence before the result is checked.
 */
package com.bridarex.magicbox.ui.activity

import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssType
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.utils.PrintImageUtils
import response.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the upload and create request off the main thread
suspend fun MagicBoxPrintPreviewActivity.createRawInBackground(printImageType: PrintImageType) {
    withContext(Dispatchers.IO) {
        createRawPrint(printImageType)
    }
}

/**
 * Needs a non-null selectedDevice. Each image is written to a temporary file, uploaded, then
 * deleted.
 */
suspend fun MagicBoxPrintPreviewActivity.createRawPrint(printImageType: PrintImageType) {
    // The first image goes to the origin key and the second to the redraw path. For SKETCH the
    // sketch is primary; for ORIGINAL the original is primary.
    val tempImgBase64 = when (printImageType) {
        PrintImageType.SKETCH -> Pair(sketchBase64, originalBase64)

        PrintImageType.ORIGINAL -> Pair(originalBase64, sketchBase64)

        else -> Pair("", "")
    }

    val tempImgBase640 = PrintImageUtils.saveBase64Image(selectedDevice!!.deviceId, tempImgBase64.first)
    val tempImgBase641 = PrintImageUtils.saveBase64Image(selectedDevice!!.deviceId, tempImgBase64.second)
    val filePath = PrintImageUtils.buildOriginKey(selectedDevice!!.deviceId)
    OssUtils.upload(OssType.PRINTER, tempImgBase640.path, filePath)
    // Each temporary file is deleted only after its upload call returns.
    FileUtils.delete(tempImgBase640)

    val redrawFilePath = PrintImageUtils.buildRedrawFilePath(selectedDevice!!.deviceId)
    OssUtils.upload(OssType.PRINTER, tempImgBase641.path, redrawFilePath)
    FileUtils.delete(tempImgBase641)
    val createReqData = PrintCreateReqData(
        selectedDevice!!.deviceId,
        AppConfig.getUserId(),
        null,
        printImageType.value,
        PrintImageTypeQy.WONDERSOME_MOMENT.value,
        filePath,
        redrawFilePath,
        null,
        0,
        null,
        null,
    )
    val response = MagicBoxHttpUtils.createRaw(createReqData)
    // The loading indicator is hidden whether the response is null, a success or a failure.
    if (response != null) {
        hideLoading()
        if (response.isSuccess()) {
            // sendPrintRequest runs on the main thread, using the id of the created record.
            withContext(Dispatchers.Main) {
                sendPrintRequest(selectedDevice!!, response.data.id.toString(), printImageType)
            }
        } else {
            ToastUtil.showCenter(myContext, response.message)
        }
    } else {
        hideLoading()
    }
}
