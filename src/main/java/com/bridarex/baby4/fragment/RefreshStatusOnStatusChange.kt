/*
 * Answers a status-change event by calling refreshStatus directly.
 */
package com.bridarex.baby4.fragment

fun Baby4DeviceFragment.refreshStatusOnStatusChange() {
    refreshStatus()
}
