/*
 * Restarts BLE scanning through BleConnectionManager for two activities and stamps lastScanTime
 * when each new scan starts; the firmware-update version releases before starting, while the
 * print-preview version prepares first.
 */
package com.bridarex.magicbox.ui.activity

import ble.BleConnectionManager

/**
 * Restart scanning and record the scan time.
 */
fun MagicBoxFirmwareUpdateActivity.scanWithBluetoothPermission() {
    BleConnectionManager.stopScan()
    BleConnectionManager.release()
    BleConnectionManager.startScan()
    lastScanTime = System.currentTimeMillis()
}

internal suspend fun MagicBoxPrintPreviewActivity.scanWithBluetoothPermission() {
    BleConnectionManager.prepare()
    BleConnectionManager.stopScan()
    BleConnectionManager.startScan()
    lastScanTime = System.currentTimeMillis()
}
