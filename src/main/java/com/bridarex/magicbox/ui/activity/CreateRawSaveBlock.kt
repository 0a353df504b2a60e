/*
 * Starts a print session with the server-assigned record id, converted to a string, and the page's
 * printContent, or an empty string when null.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateRespData

/** @brief 创建成功后以新记录 id 开启打印会话。 */
internal suspend fun MagicBoxVoiceToImageActivity.createRawSaveBlock(deviceData: DeviceData, createResp: PrintCreateRespData) {
        val printRecordId = createResp.data.id.toString()
        startPrintSession(deviceData, printRecordId, printContent ?: "")
    }
