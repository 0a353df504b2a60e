package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.ui.activity.MagicBoxFirmwareUpdateActivity.PageState
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import coroutine.withMain

/**
 * Handle an OTA start response: switch UI into updating state, reset progress, and start
 * periodic progress queries to track the upgrade.
 */
suspend fun MagicBoxFirmwareUpdateActivity.onDevResp(awsMqtt: AliyunMqtt, deviceId: String) {
    withMain {
        updatePageState(PageState.OTA_UPDATING)
        progressBar?.setProgress(0, true)
        startLoopQueryOtaProgress(awsMqtt, deviceId)
    }
}
