/*
 * Reads the shared mp3 name and state, then either shows mp3 tips with that name as the firmware
 * version or resets the mp3 state.
 */
package com.bridarex.baby2new.fragment

import android.view.View
import com.bridarex.baby2new.base.Baby2NewApp

internal suspend fun Baby2NewDeviceFragment.updateMp3OnInfoSei() {
    val mp3InfoStr: String = Baby2NewApp.data?.mp3_name ?: ""
    val mp3State = Baby2NewApp.data?.mp3_state

    // Any state other than 1, including missing shared data, falls through to resetMp3State.
    if (mp3State == 1) {
        val deviceCode = getDeviceCode()
        if (deviceCode == mp3InfoStr) {
            // Only refresh when the tips layout is not already showing
            val tipsLayoutVisible: View? = getFmTipsLayout()
            if (tipsLayoutVisible == null || tipsLayoutVisible.visibility != View.VISIBLE) {
                setFirmwareVersion(mp3InfoStr)
                showMp3Tips()
            }
        } else {
            setFirmwareVersion(mp3InfoStr)
            showMp3Tips()
        }
    } else {
        resetMp3State()
    }
}
