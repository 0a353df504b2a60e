/*
 * Delegates a device status event to the fragment's updateStatusView.
 */
package com.bridarex.baby4.fragment

fun deviceStatusStatus2(fragment: Baby4DeviceFragment) {
    fragment.updateStatusView()
}
