/*
 * Sends a voice print-creation request for the given device and, when the server reports success,
 * passes the response to createRawSaveBlock on the main thread; otherwise the response message is
 * shown as a centered toast.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import coroutine.withMain
import response.ResponseChecker

/** @brief 统一创建原始数据的远端请求与结果加工。 */
internal suspend fun MagicBoxVoiceToImageActivity.createRawBlock(deviceData: DeviceData) {
        getClientId(deviceData.deviceId)
        // Image types are fixed to VOICE and MAGIC_VOICE, and the page's current printRecordId is
        // sent unchanged.
        val request = PrintCreateReqData(
            deviceData.deviceId,
            AppConfig.getUserId(),
            getSpaceId(),
            PrintImageType.VOICE.value,
            PrintImageTypeQy.MAGIC_VOICE.value,
            null,
            printRecordId,
            null,
            0,
            null,
            null
        )
        // A null result gets no toast; only a non-null response is checked for success.
        val resp = MagicBoxHttpUtils.createRaw(request)
        // Loading is hidden whether or not a response arrives.
        if (resp != null) {
            hideLoading()
            if (ResponseChecker.isSuccess(resp)) {
                withMain {
                    createRawSaveBlock(deviceData, resp)
                }
            } else {
                ToastUtil.showCenter(getCurrentContext(), resp.message)
            }
        } else {
            hideLoading()
        }
    }
