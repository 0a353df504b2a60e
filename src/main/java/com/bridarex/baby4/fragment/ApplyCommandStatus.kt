/*
 * Turns a status string into a display flag, where only "1" means true.
 */
package com.bridarex.baby4.fragment

fun Baby4DeviceFragment.applyCommandStatus(status: String) {
    applyDisplayState("1" == status)
}
