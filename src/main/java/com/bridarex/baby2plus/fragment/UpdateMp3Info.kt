/*
 * Syncs the fragment's playing view with the app-wide mp3 state and name.
 */
package com.bridarex.baby2plus.fragment

import android.view.View
import com.bridarex.baby2plus.base.Baby2PlusApp

internal fun updateMp3Info(fragment: Baby2PlusDeviceFragment) {
    val mp3Name = Baby2PlusApp.data?.mp3_name ?: ""
    // Only state 1 plays; any other value, or null data, hides the view.
    if (Baby2PlusApp.data?.mp3_state == 1) {
        if (fragment.playingMp3Name == mp3Name) {
            // Same track: it restarts only when the view isn't showing, which includes a null
            // view.
            if (fragment.fslPlayView?.visibility != View.VISIBLE) {
                fragment.playMp3(mp3Name)
                fragment.showPlayingView()
            }
        } else {
            fragment.playMp3(mp3Name)
            fragment.showPlayingView()
        }
    } else {
        fragment.hidePlayingView()
    }
}
