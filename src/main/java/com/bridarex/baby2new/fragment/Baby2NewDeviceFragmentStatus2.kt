/*
 * Handles status 2 by calling the fragment's onEnterLandscape.
 */
package com.bridarex.baby2new.fragment

internal fun Baby2NewDeviceFragment.handleStatus2() {
    onEnterLandscape()
}
