package com.bridarex.baby2.fragment

import android.view.View

import com.bridarex.baby2.base.Baby2App

/**
 * 根据设备上报的 mp3 播放状态刷新界面
 *  */
internal suspend fun onInfoSeiUpdate(fragment: Baby2DeviceFragment) {
    // A null data or name falls back to empty, so the comparison below never sees null.
    val mp3Name = Baby2App.data?.mp3_name ?: ""
    val mp3State = Baby2App.data?.mp3_state

    // Any other state, including missing data, refreshes the device instead.
    if (mp3State == 1) {
        if (fragment.musicName == mp3Name) {
            // Same name: capture again only when the player view is not visible.
            if (fragment.checkOnlineLayout?.visibility != View.VISIBLE) {
                fragment.musicName = mp3Name
                fragment.showMusicPlaying()
            }
        } else {
            fragment.musicName = mp3Name
            fragment.showMusicPlaying()
        }
    } else {
        fragment.hideFmTips()
    }
}
