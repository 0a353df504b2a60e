/*
 * Suspending extension that forwards to the fragment's onLandscapeRequested with no extra logic.
 */
package com.bridarex.baby2new.fragment

internal suspend fun Baby2NewDeviceFragment.deviceStatusLandscape() {
    onLandscapeRequested()
}
