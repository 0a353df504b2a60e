/*
 * Replaces bleDevices with filtered BLE scan results in the background, then shows them on the
 * main thread.
 */
package com.bridarex.magicbox.ui.activity

import android.bluetooth.le.ScanResult
import coroutine.DispatcherUtils
import ext.ScanResultUtils

internal suspend fun MagicBoxPrintPreviewActivity.handleScanResults(deviceList: List<ScanResult>?) {
    DispatcherUtils.runInBackground {
        deviceList?.let {
            ScanResultUtils.filterScanResults(deviceList)?.let { devices ->
                bleDevices.clear()
                bleDevices.addAll(devices)
            }
        }
        // Also runs when nothing was filtered, so an earlier list is shown again.
        if (bleDevices.isNotEmpty()) {
            DispatcherUtils.runOnMain {
                showScannedDevices()
            }
        }
    }
}
