/*
 * Reads mp3 state and name from the shared Baby3App data; at state 1 it stores the name in babyAge
 * and calls forwardE7, otherwise it refreshes playback.
 */
package com.bridarex.baby3.fragment

import android.view.View
import com.bridarex.baby3.base.Baby3App

fun Baby3DeviceFragment.handleInfoSei() {
    val name = Baby3App.data?.mp3_name ?: ""
    if (Baby3App.data?.mp3_state == 1) {
        // A name equal to deviceVersion is forwarded only while liveLayout is missing or not
        // visible.
        if (deviceVersion == name) {
            if ((liveLayout == null || liveLayout!!.visibility != View.VISIBLE)) {
                babyAge = name
                forwardE7()
            }
        } else {
            babyAge = name
            forwardE7()
        }
    } else {
        refreshPlayback()
    }
}
