/*
 * Forwards one scan result to the helper's listener, if one is set.
 */
package com.bridarex.device.util

import android.bluetooth.le.ScanResult

class ScanResultAction2(private val helper: BluetoothHelper, private val result: ScanResult) {

    fun invoke() {
        helper.listener?.onDeviceFound(result)
    }
}
