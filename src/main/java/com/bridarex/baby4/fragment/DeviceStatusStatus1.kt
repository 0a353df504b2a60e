/*
 * Delegates a device status event to the fragment's refreshDeviceStatus.
 */
package com.bridarex.baby4.fragment

fun deviceStatusStatus1(fragment: Baby4DeviceFragment) {
    fragment.refreshDeviceStatus()
}
