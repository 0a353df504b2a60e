/*
 * Starts a reprint on the given device using the record id from a print-create response, converted
 * to a string, plus the image URL.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateRespData

private fun reprintAfterCreate(
    activity: MagicBoxPrintDetailActivity,
    deviceData: DeviceData,
    createData: PrintCreateRespData,
    reprintImageUrl: String
) {
    activity.reprintRaw(deviceData, createData.data.id.toString(), reprintImageUrl)
}
