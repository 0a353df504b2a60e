/*
 * Shows the playing track from device data or retries the connection.
 */
package com.bridarex.baby2new.fragment

import android.view.View

import com.bridarex.baby2new.base.Baby2NewApp

internal fun Baby2NewDeviceFragment.handleInfoSei() {
    val companion = Baby2NewApp.Companion
    val mp3Name = companion.getDeviceData()?.mp3_name ?: ""
    // Only an mp3_state of exactly 1 takes this branch; any other value, or null device data, goes
    // to retryConnect.
    if (companion.getDeviceData()?.mp3_state == 1) {
        // Same track already shown: only refresh when the view is hidden
        if (babyAge == mp3Name) {
            // The same name with the overlay visible means nothing changes.
            if (overlayLayout?.visibility == View.VISIBLE) return
        }
        this.babyAge = mp3Name
        this.showMusicPlaying()
    } else {
        retryConnect()
    }
}
