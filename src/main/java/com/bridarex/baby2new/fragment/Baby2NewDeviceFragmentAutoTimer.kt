/*
 * Handles the auto-timer case by calling the fragment's onStreamStopped.
 */
package com.bridarex.baby2new.fragment

internal fun Baby2NewDeviceFragment.handleAutoTimer() {
    onStreamStopped()
}
