/*
 * Pairs a BLE scan result with an integer connection status, which defaults to null and 0.
 */
package com.bridarex.device.data

import android.bluetooth.le.ScanResult

data class BlufiConnectBean(
    var scanResult: ScanResult? = null,
    var connectStatus: Int = 0,
)
