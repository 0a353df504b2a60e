/*
 * Exposes the fragment's status refresh under a device-status name.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.refreshDeviceStatus() {
    refreshStatus()
}
