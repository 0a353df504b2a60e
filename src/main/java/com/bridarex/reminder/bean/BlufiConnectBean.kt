/*
 * Pairs a BLE scan result with an integer connection status, and equality compares both
 * properties.
 */
package com.bridarex.reminder.bean

import android.bluetooth.le.ScanResult

data class BlufiConnectBean(
    val scanResult: ScanResult,
    val connectStatus: Int
) {
}
