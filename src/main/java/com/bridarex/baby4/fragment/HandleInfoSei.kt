/*
 * Reads the app-wide data snapshot. When mp3_state is 1, it may store the mp3 name as the baby age
 * and request a retry; otherwise it requests a refresh.
 */
package com.bridarex.baby4.fragment

import android.view.View
import com.bridarex.baby4.base.Baby4App

fun Baby4DeviceFragment.handleInfoSei() {
    val data = Baby4App.data
    val mp3Name = data?.mp3_name ?: ""
    val latest = Baby4App.data
    if (latest != null && latest.mp3_state == 1) {
        if (getBabyAge() == mp3Name) {
            val controlLayout = getControlLayout()
            // When the name is unchanged, a retry happens only if the control layout is missing or
            // not visible.
            if (controlLayout == null || controlLayout.visibility != View.VISIBLE) {
                assignBabyAge(mp3Name)
                onRetryRequested()
            }
        } else {
            assignBabyAge(mp3Name)
            onRetryRequested()
        }
    } else {
        onRefreshRequested()
    }
}
