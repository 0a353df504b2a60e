package com.bridarex.magicbox.ui.activity

import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Poll the device for OTA progress every second while an update is in progress, sending a report
 * command request.
 */
suspend fun MagicBoxFirmwareUpdateActivity.loopQueryOtaProgress(mqtt: AliyunMqtt, deviceId: String) {
    while (true) {
        if (isOtaInProgress()) {
            mqtt.sendReportCommand(deviceId)
        }
        delay(1.toDuration(DurationUnit.SECONDS))
    }
}
