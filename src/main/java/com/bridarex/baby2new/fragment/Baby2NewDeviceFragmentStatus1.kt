/*
 * Handles status 1 by calling the fragment's onStreamStopped.
 */
package com.bridarex.baby2new.fragment

internal fun Baby2NewDeviceFragment.handleStatus1() {
    onStreamStopped()
}
