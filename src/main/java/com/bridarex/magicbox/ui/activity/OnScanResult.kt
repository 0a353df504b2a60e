package com.bridarex.magicbox.ui.activity

import android.bluetooth.le.ScanResult
import coroutine.withIo
import ext.ScanResultUtils

/**
 * Process a batch of BLE scan results and store the first matching device.
 */
suspend fun MagicBoxFirmwareUpdateActivity.onScanResult(deviceList: List<ScanResult>?) {
    withIo {
        //BLE 扫描到MagicBox列表
        val bpDevices = deviceList?.let {
            ScanResultUtils.filterDevices(it)
        }

        scanResult = bpDevices?.firstOrNull()
    }
}
