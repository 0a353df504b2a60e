/*
 * Forwards device-info updates to the fragment's view refresh.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.updateDeviceInfo() {
    updateDeviceInfoViews()
}
