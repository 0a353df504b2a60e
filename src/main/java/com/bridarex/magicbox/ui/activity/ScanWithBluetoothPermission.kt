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
