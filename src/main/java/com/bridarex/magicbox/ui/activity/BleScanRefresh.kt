/*
 * Refreshes the selection state and device list once a Bluetooth scan finishes.
 */
package com.bridarex.magicbox.ui.activity

internal fun MagicBoxPrintPreviewActivity.refreshAfterBleScan() {
    if (selectedDevices.isNotEmpty()) {
        updateSelectAll(selectedDevices)
    }
    refreshDevices()
}
