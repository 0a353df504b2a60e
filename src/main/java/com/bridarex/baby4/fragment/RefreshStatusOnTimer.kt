/*
 * Answers a timer tick by calling refreshStatus directly.
 */
package com.bridarex.baby4.fragment

fun Baby4DeviceFragment.refreshStatusOnTimer() {
    refreshStatus()
}
