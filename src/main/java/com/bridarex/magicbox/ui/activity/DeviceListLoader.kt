/*
 * Reads the stored magic box devices from the local database, converts them to DeviceData and
 * applies them to the activity on the main thread. Applying the list clears the previous selection
 * and starts the scan timeout.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.magicbox.data.DeviceData
import device.connect.toDeviceData
import ext.setEnabledAlpha
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MagicBoxPrintPreviewActivity.loadDeviceList() {
    // 201: device type of the magic box
    val cameraList = DeviceDbUtils.queryByType(myContext, 201)
    val magicBoxList = cameraList.map { it.toDeviceData() }
    withContext(Dispatchers.Main) {
        updateDeviceList(magicBoxList)
    }
}

/**
 * Any earlier selection is dropped and the confirm button is disabled before the new list is
 * applied.
 */
private fun MagicBoxPrintPreviewActivity.updateDeviceList(magicBoxList: List<DeviceData>) {
    deviceList.clear()
    selectedDevices.clear()
    allSelected = false
    sendEnabled = false
    currentDevice = null
    confirmButton?.setEnabledAlpha(false, 0.5f)

    // With no devices, the pull-to-refresh is finished and the empty state is shown. No timeout is
    // scheduled.
    if (magicBoxList.isEmpty()) {
        refreshLayout?.finishRefresh(true)
        stateLayout?.showEmpty()
    } else {
        deviceList = magicBoxList.toMutableList()
        adapter?.items = deviceList
        updateSelectAll(selectedDevices)
        updateSendButton(selectedDevices)
        // A pending timeout is removed first so that repeated loads keep only one 12-second timer.
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 12000L)
    }
}
