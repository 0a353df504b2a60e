/*
 * Runs a single device status refresh through the fragment.
 */
package com.bridarex.baby4.fragment

fun startAutoTimer(fragment: Baby4DeviceFragment) {
    fragment.refreshDeviceStatus()
}
