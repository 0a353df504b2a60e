/*
 * Sends a reprint request for the detail screen's print record to the selected device, using the
 * currently chosen image type. The result is handed to reprintCreateRawResult on the main context,
 * and a failure shows a toast.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMainContext
import response.isResponseOk

suspend fun MagicBoxPrintDetailActivity.reprintCreateRawSuspend(deviceData: DeviceData) {
    // Throws if printData is not yet set.
    val printData = this.printData!!
    // 当前选择的打印照片类型的 URL
    val imageUrl = getImageUrlForType(printData, currentImageType.value)

    val reqData = PrintCreateReqData(
        deviceId = deviceData.deviceId,
        userId = printData.userId,
        userQuery = printData.userQuery,
        imageType = currentImageType.value,
        imageTypeQy = printData.imageTypeQy,
        url = if (printData.imageType == currentImageType.value) printData.originUrl else printData.url,
        originUrl = if (printData.imageType == currentImageType.value) printData.url else printData.originUrl,
        isSuccess = printData.isSuccess,
        isReprint = 1,
        styleName = printData.styleName,
        durationMs = printData.durationMs
    )

    val httpData = MagicBoxHttpUtils.createRaw(reqData)
    // Loading is hidden before the response is checked. A null response ends the call silently.
    hideLoading()
    httpData?.let { http ->
        if (isResponseOk(http)) {
            withMainContext {
                reprintCreateRawResult(deviceData, http, imageUrl)
            }
        } else {
            ToastUtil.showCenter(activityContext(), http.message)
        }
    }
}
