/*
 * Syncs the mp3 panel with shared Baby3App state on each SEI info event, showing it for a new or
 * hidden track.
 */
package com.bridarex.baby3.fragment

import android.view.View
import com.bridarex.baby3.base.Baby3App

fun Baby3DeviceFragment.onInfoSei() {
    val data = Baby3App.data
    // Falls back to an empty name when no data exists.
    val mp3Name = data?.mp3_name ?: ""
    val stateData = Baby3App.data
    // Any other mp3_state, including missing data, hides the panel.
    if (stateData?.mp3_state == 1) {
        // Same track: only show again when the panel is hidden
        if (currentMp3Name() == mp3Name) {
            val panel = mp3View()
            if (panel == null || panel.visibility != View.VISIBLE) {
                showMp3Player(mp3Name)
                showMp3Panel()
            }
        } else {
            showMp3Player(mp3Name)
            showMp3Panel()
        }
    } else {
        hideMp3Panel()
    }
}
