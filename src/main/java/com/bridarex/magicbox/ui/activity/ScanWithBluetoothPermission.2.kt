package com.bridarex.magicbox.ui.activity

import ble.BleConnectionManager

internal suspend fun MagicBoxPrintPreviewActivity.scanWithBluetoothPermission() {
    BleConnectionManager.prepare()
    BleConnectionManager.stopScan()
    BleConnectionManager.startScan()
    // Records the scan start as wall-clock milliseconds since the epoch.
    lastScanTime = System.currentTimeMillis()
}
