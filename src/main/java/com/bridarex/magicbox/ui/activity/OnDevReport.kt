/*
 * Handles MQTT reports on the main thread, for the device this page tracks only. In order, one
 * report can restart progress polling, record the version and hardware text once while waiting for
 * a response, and move the page between OTA_UPDATING and OTA_SUCCESS. The state flags it reads and
 * writes live on the activity.
 */
package com.bridarex.magicbox.ui.activity

import com.blankj.utilcode.util.GsonUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.ui.activity.MagicBoxFirmwareUpdateActivity.PageState
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import com.bridarex.mqtt.aliyun.magicbox.model.CmdRespReport
import coroutine.withMain

/**
 * Handle a device report: captures current version/hardware, updates the OTA progress UI, and
 * triggers a success state when the device finishes (ota == 100, or the reported version equals
 * the current version while no progress of 0-99 is reported).
 */
suspend fun MagicBoxFirmwareUpdateActivity.onDevReport(
    mDeviceId: String,
    deviceId: String,
    payload: String,
    awsMqtt: AliyunMqtt
) {
    withMain {
        // Reports for any other device id are dropped before the payload is parsed.
        if (mDeviceId == deviceId) {
            GsonUtils.fromJson(payload, CmdRespReport::class.java).also {
                if (it.ota in 0..99) {
                    setOtaUpdating(false)
                    startLoopQueryOtaProgress(awsMqtt, deviceId)
                }
                if (isWaitingForOtaResponse()) {
                    setOtaUpdating(false)
                    // Set version information
                    if (!isVersionChecked()) {
                        // The checked flag makes this capture happen once, so later reports change
                        // currentVersion only in the progress branch.
                        setVersionChecked(true)
                        setUpgradeAvailable(true)
                        currentVersion = it.ver
                        setHardwareVersion(it.hw)
                        showVersionText(buildVersionText())
                    }
                }
                // Update OTA progress
                if (isOtaInProgress()) {
                    // Branches are tried in order, so any non-negative value takes the first one,
                    // the -1 branch sees only -1, and values below -1 match neither.
                    when (it.ota) {
                        in 0..Int.MAX_VALUE -> {
                            // For example, ota 100 ends the update and ota 42 shows OTA_UPDATING
                            // with the bar at 42. A value above 100 counts as done only when ver
                            // equals currentVersion, which holds if the block above has just
                            // copied it.ver in.
                            if (it.ota == 100 || (it.ota !in 0..99 && currentVersion == it.ver)) {
                                updatingFlag = false
                                currentVersion = it.ver
                                ToastUtil.showCenter(hostContext, getString(R.string.device_ota_update_success))
                                updatePageState(PageState.OTA_SUCCESS)  // 显示成功 UI
                                setLoading(true)
                            } else {    // 还在进行 OTA 升级
                                updatePageState(PageState.OTA_UPDATING)
                                progressBar?.setProgress(it.ota, true)
                            }
                        }

                        -1 -> {
                            // At -1, success needs the reported version to equal currentVersion;
                            // otherwise the report changes nothing.
                            if (currentVersion == it.ver) {
                                updatingFlag = false
                                currentVersion = it.ver
                                ToastUtil.showCenter(hostContext, getString(R.string.device_ota_update_success))
                                updatePageState(PageState.OTA_SUCCESS)
                                setLoading(true)
                            }
                        }
                    }
                }
            }
        }
    }
}
