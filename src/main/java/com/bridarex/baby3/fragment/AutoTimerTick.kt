/*
 * Handles each auto-timer tick by refreshing the device fragment's status.
 */
package com.bridarex.baby3.fragment

fun Baby3DeviceFragment.onAutoTimerTick() {
    refreshStatus()
}
