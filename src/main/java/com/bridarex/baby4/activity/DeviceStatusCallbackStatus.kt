/*
 * Refreshes the device status first, then updates the views that show it.
 */
package com.bridarex.baby4.activity

fun Baby4PlayBackActivity.deviceStatusCallbackStatus(
) {
    refreshDeviceStatus()
    updateDeviceStatusViews()
}
