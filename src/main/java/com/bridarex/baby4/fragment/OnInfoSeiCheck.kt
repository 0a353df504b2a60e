/*
 * Shows or hides the fragment's music view from the shared app data's mp3 state, skipping the
 * redraw when the same track is already visible.
 */
package com.bridarex.baby4.fragment

import android.view.View
import com.bridarex.baby4.base.Baby4App

fun onInfoSeiCheck(fragment: Baby4DeviceFragment) {
    // A missing data object or track name falls back to an empty name.
    val mp3Name = Baby4App.data?.mp3_name ?: ""
    val data = Baby4App.data
    if (data != null && data.mp3_state == 1) {
        if (fragment.getPlayingMp3Name() == mp3Name) {
            fragment.getMusicView()?.let {
                // Same track already shown
                if (it.visibility == View.VISIBLE) {
                    return
                }
            }
        }
        // Stores the name before showing, so the next check can spot a repeat.
        fragment.setPlayingMp3Name(mp3Name)
        fragment.showMusicView()
    } else {
        fragment.hideMusicView()
    }
}
