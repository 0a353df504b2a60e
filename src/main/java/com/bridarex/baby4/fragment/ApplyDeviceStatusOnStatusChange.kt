/*
 * Forwards a status-change event to applyDeviceStatus with no extra logic.
 */
package com.bridarex.baby4.fragment

fun Baby4DeviceFragment.applyDeviceStatusOnStatusChange() {
    applyDeviceStatus()
}
